package com.zaldezo.apps;

import android.content.Context;

/**
 * Default uncaught-exception handler: logs and reports the crash, then hands it to the handler
 * that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.context = context;
        // This captures whatever handler is the default at construction, so the object must be
        // created before it is installed.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        new ErrorLogger(context).logThrowable(throwable, true);
        ErrorLogger.reportCrashAsync(context, throwable, true);
        // With no earlier handler, the crash ends here after logging and reporting.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}

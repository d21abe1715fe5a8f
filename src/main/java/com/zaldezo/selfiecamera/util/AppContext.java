/*
 * Keeps one application Context in a process-wide singleton: init stores only the first context it
 * receives and ignores any later call, while getInstance throws IllegalStateException until init
 * has run.
 */
package com.zaldezo.selfiecamera.util;

import android.content.Context;

public class AppContext {
    private static AppContext instance;
    private final Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    public static void init(final Context context){
        if (instance == null) {
            instance = new AppContext(context);
        }
    }

    public static AppContext getInstance(){
        if (instance == null) {
            throw new IllegalStateException("Android context was not initialized.");
        }  else {
            return instance;
        }
    }

    public Context getContext(){
        return context;
    }
}

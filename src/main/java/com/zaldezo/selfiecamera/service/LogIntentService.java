package com.zaldezo.selfiecamera.service;

import android.app.IntentService;
import android.content.Intent;

import com.zaldezo.apps.ErrorLogger;

/**
 * Appends the lines ErrorLogger.enqueueLog sends to tracker.log, one intent at a time off the main
 * thread.
 */
public class LogIntentService extends IntentService {

    public LogIntentService() {
        super("LogIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with any other action, writes nothing. The line comes from the
        // log_content extra.
        if (intent != null && "com.zaldezo.selfiecamera.log.write".equals(intent.getAction())) {
            new ErrorLogger(this).appendLog(intent.getStringExtra("log_content"));
        }
    }
}

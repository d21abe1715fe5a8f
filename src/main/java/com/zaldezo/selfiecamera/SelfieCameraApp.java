package com.zaldezo.selfiecamera;

import android.app.Application;

import com.zaldezo.selfiecamera.util.AppContext;

/**
 * Stores the application context before any activity reads AppContext.
 */
public class SelfieCameraApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity's onCreate, so AppContext is set by then.
        AppContext.init(this);
    }
}

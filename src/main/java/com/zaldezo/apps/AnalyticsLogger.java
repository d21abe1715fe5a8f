package com.zaldezo.apps;

import com.crashlytics.android.Crashlytics;

/**
 * Breadcrumbs of what the user did, carried by crash reports.
 */
public class AnalyticsLogger {

    /**
     * Adds one breadcrumb line.
     */
    public static void log(String message) {
        // The line is sent only as part of a later crash report.
        Crashlytics.log(message);
    }
}

// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics). Trackers made
// here keep and log their hits; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Process-wide analytics entry point.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A new tracker for the given tracking id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

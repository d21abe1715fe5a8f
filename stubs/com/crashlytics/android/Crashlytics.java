// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-reporting kit.
// Breadcrumb lines are written to logcat and kept in memory only; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The kit handed to Fabric.with, and the static breadcrumb log.
 */
public class Crashlytics {
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    public Crashlytics() {
    }

    /**
     * Adds a breadcrumb line, as the next crash report would carry it.
     */
    public static void log(String msg) {
        Log.d("Crashlytics", msg);
        LOG.add(msg);
    }

    /**
     * The breadcrumb lines logged so far in this process.
     */
    public static List<String> getLog() {
        synchronized (LOG) {
            return new ArrayList<String>(LOG);
        }
    }
}

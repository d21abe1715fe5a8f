// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker. Hits are logged and
// kept in memory (getSentHits); nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id. The sent hits of every tracker are kept in one list, since
 * callers may make a new tracker for each hit.
 */
public class Tracker {
    private static final List<Map<String, String>> SENT_HITS = new ArrayList<Map<String, String>>();

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * The screen name added to the hits sent after this call.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Records a hit built by HitBuilders, with the tracking id and the current screen name.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i("Tracker", "hit " + hit);
        // The real Tracker dispatches hits; this stub only keeps them, in a list it never clears.
        synchronized (SENT_HITS) {
            SENT_HITS.add(hit);
        }
    }

    /**
     * Every hit sent so far in this process, oldest first.
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (SENT_HITS) {
            return new ArrayList<Map<String, String>>(SENT_HITS);
        }
    }
}

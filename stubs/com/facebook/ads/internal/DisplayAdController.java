// Stand-in for Facebook Audience Network's internal ad controller (DisplayAdController) behind the
// banner view com.facebook.ads.AdView. No ad service is reached: every load is answered with a
// no-fill error.
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.AdSize;
import com.facebook.ads.internal.server.AdPlacementType;

/**
 * Loads ads for one placement and reports to its listener on the main thread. Nothing ever fills,
 * so no ad view or adapter is ever handed over.
 */
public class DisplayAdController {
    /** The Audience Network code for "no fill". */
    private static final int NO_FILL = 1001;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final InternalAdSize size;
    private AdControllerListener listener;

    public DisplayAdController(Context context, String placementId, InternalAdSize size,
                               AdPlacementType placementType, AdSize adSize, AdRequestType requestType,
                               int adCount, boolean flag) {
        this.placementId = placementId;
        this.size = size;
    }

    public void setListener(AdControllerListener listener) {
        this.listener = listener;
    }

    /** First load. */
    public void loadAd() {
        load();
    }

    /** Loads again. */
    public void reloadAd() {
        load();
    }

    /** Starts showing the loaded adapter; none is ever loaded here. */
    public void startAdapter() {
    }

    /** Destroys the controller: a pending answer is dropped and the listener released. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /** The ad view was hidden; no refresh runs here, so there is nothing to pause. */
    public void pause() {
    }

    /** The ad view is visible again; no refresh runs here, so there is nothing to resume. */
    public void resume() {
    }

    private void load() {
        Log.d("AdController", "load " + placementId + " (" + size + "): no fill");
        // Unlike the real controller, no request is made. The no-fill error is only posted, so it
        // arrives when the main looper next runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new AdControllerError(NO_FILL, "No fill"));
                }
            }
        });
    }
}

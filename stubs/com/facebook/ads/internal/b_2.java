// Stand-in for Facebook Audience Network's internal ad controller (renamed b_2) behind the banner
// view com.facebook.ads.g. No ad service is reached: every load is answered with a no-fill error.
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.AdSize;
import com.facebook.ads.internal.k.a_2;

/**
 * Loads ads for one placement and reports to its listener on the main thread. Nothing ever fills,
 * so no ad view or adapter is ever handed over.
 */
public class b_2 {
    /** The Audience Network code for "no fill". */
    private static final int NO_FILL = 1001;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final g_2 size;
    private c_2 listener;

    public b_2(Context context, String placementId, g_2 size, a_2 placementType, AdSize adSize,
               e_2 requestType, int adCount, boolean flag) {
        this.placementId = placementId;
        this.size = size;
    }

    public void a(c_2 listener) {
        this.listener = listener;
    }

    /** First load. */
    public void b() {
        load();
    }

    /** Loads again. */
    public void g() {
        load();
    }

    /** Starts showing the loaded adapter; none is ever loaded here. */
    public void c() {
    }

    /** Destroys the controller: a pending answer is dropped and the listener released. */
    public void d() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /** The ad view was hidden; no refresh runs here, so there is nothing to pause. */
    public void e() {
    }

    /** The ad view is visible again; no refresh runs here, so there is nothing to resume. */
    public void f() {
    }

    private void load() {
        Log.d("AdController", "load " + placementId + " (" + size + "): no fill");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(new d_2(NO_FILL, "No fill"));
                }
            }
        });
    }
}

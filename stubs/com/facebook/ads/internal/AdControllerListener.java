// Stand-in for Facebook Audience Network's internal ad controller listener, which the banner view
// com.facebook.ads.AdView implements.
package com.facebook.ads.internal;

import android.view.View;

/**
 * Events of the ad controller DisplayAdController.
 */
public interface AdControllerListener {
    /** The ad was clicked. */
    void onAdClicked();

    /** An ad view is ready to be shown. */
    void onAdViewReady(View view);

    /** An ad adapter was loaded. */
    void onAdLoaded(com.facebook.ads.internal.adapters.AdAdapter adapter);

    /** The load failed. */
    void onError(AdControllerError error);

    /** The ad's impression was logged. */
    void onLoggingImpression();
}

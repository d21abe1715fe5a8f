// Stand-in for Facebook Audience Network's com.facebook.ads.AdListener, as the banner view
// com.facebook.ads.AdView calls it.
package com.facebook.ads;

/**
 * Receives the events of an ad.
 */
public interface AdListener {
    /** The ad was loaded and is shown. */
    void onAdLoaded(Ad ad);

    /** The ad could not be loaded. */
    void onError(Ad ad, AdError error);

    /** The ad was clicked. */
    void onAdClicked(Ad ad);

    /** The ad's impression was logged. */
    void onLoggingImpression(Ad ad);
}

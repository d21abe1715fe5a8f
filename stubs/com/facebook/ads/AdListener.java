// Stand-in for Facebook Audience Network's com.facebook.ads.AdListener (obfuscated method names,
// as the banner view com.facebook.ads.g calls them).
package com.facebook.ads;

/**
 * Receives the events of an ad.
 */
public interface AdListener {
    /** The ad was loaded and is shown. */
    void a(a_2 ad);

    /** The ad could not be loaded. */
    void a(a_2 ad, AdError error);

    /** The ad was clicked. */
    void b(a_2 ad);

    /** The ad's impression was logged. */
    void c(a_2 ad);
}

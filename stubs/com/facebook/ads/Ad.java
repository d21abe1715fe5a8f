// Stand-in for Facebook Audience Network's ad interface com.facebook.ads.Ad, the type the banner
// view com.facebook.ads.AdView implements and hands to its AdListener.
package com.facebook.ads;

/**
 * An ad, as passed to the listener callbacks.
 */
public interface Ad {
}

// Stand-in for Facebook Audience Network's internal ad adapter type (adapters.AdAdapter). The
// stand-in controller never loads one.
package com.facebook.ads.internal.adapters;

/**
 * A loaded ad adapter.
 */
public interface AdAdapter {
}

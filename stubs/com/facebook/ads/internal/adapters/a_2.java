// Stand-in for Facebook Audience Network's internal ad adapter type (renamed adapters.a_2). The
// stand-in controller never loads one.
package com.facebook.ads.internal.adapters;

/**
 * A loaded ad adapter.
 */
public interface a_2 {
}

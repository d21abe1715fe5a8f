// Stand-in for Facebook Audience Network's internal placement type enum (renamed k.a_2), of which
// the code names only BANNER.
package com.facebook.ads.internal.k;

/**
 * Placement type.
 */
public enum a_2 {
    BANNER
}

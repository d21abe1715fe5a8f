// Stand-in for Facebook Audience Network's internal error wrapper (renamed d_2), which the ad
// controller hands to its listener and which gives the public AdError through b().
package com.facebook.ads.internal;

import com.facebook.ads.AdError;

/**
 * An ad controller error.
 */
public class d_2 {
    private final int code;
    private final String message;

    public d_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error as the public AdError. */
    public AdError b() {
        return new AdError(code, message);
    }
}

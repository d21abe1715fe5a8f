// Stand-in for Facebook Audience Network's internal error wrapper, which the ad controller hands
// to its listener and which gives the public AdError through getAdError().
package com.facebook.ads.internal;

import com.facebook.ads.AdError;

/**
 * An ad controller error.
 */
public class AdControllerError {
    private final int code;
    private final String message;

    public AdControllerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error as the public AdError. */
    public AdError getAdError() {
        return new AdError(code, message);
    }
}

// Stand-in for Facebook Audience Network's internal ad size, made from a public AdSize by
// com.facebook.ads.internal.util.AdSizeUtil.
package com.facebook.ads.internal;

/**
 * Internal ad size in dp, as the controller is given it.
 */
public class InternalAdSize {
    private final int width;
    private final int height;

    public InternalAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

// Stand-in for Facebook Audience Network's internal ad size (renamed g_2), made from a public
// AdSize by com.facebook.ads.internal.l.s.
package com.facebook.ads.internal;

/**
 * Internal ad size in dp, as the controller is given it.
 */
public class g_2 {
    private final int width;
    private final int height;

    public g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

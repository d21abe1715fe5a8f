// Stand-in for Facebook Audience Network's com.facebook.ads.AdSize.
package com.facebook.ads;

/**
 * Size of an ad in dp; a width of -1 means the full width of the parent.
 */
public class AdSize {
    /** The interstitial size, which a banner view rejects. */
    public static final AdSize INTERSTITIAL = new AdSize(0, 0);
    /** Full-width banner, 50 dp high. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    /** Full-width banner, 90 dp high (tablets). */
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

// Stand-in for Facebook Audience Network's internal size utility, called by the banner view
// com.facebook.ads.AdView.
package com.facebook.ads.internal.util;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.internal.InternalAdSize;

/**
 * Ad size helpers.
 */
public class AdSizeUtil {
    /** The internal size for a public AdSize. */
    public static InternalAdSize toInternalAdSize(AdSize adSize) {
        return new InternalAdSize(adSize.getWidth(), adSize.getHeight());
    }

    /**
     * Sizes an ad view to the AdSize in pixels, centred in its RelativeLayout parent; a width of
     * -1 fills the parent.
     */
    public static void layoutAdView(DisplayMetrics metrics, View view, AdSize adSize) {
        int width = adSize.getWidth() < 0 ? RelativeLayout.LayoutParams.MATCH_PARENT
                : Math.round(adSize.getWidth() * metrics.density);
        int height = Math.round(adSize.getHeight() * metrics.density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
    }
}

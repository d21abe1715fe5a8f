// Stand-in for Facebook Audience Network's internal banner ad view, which the banner view
// com.facebook.ads.AdView resizes to its AdSize. The stand-in controller never makes one.
package com.facebook.ads.internal.view;

import android.content.Context;
import android.view.View;

/**
 * A banner ad's view.
 */
public class BannerAdView extends View {
    public BannerAdView(Context context) {
        super(context);
    }
}

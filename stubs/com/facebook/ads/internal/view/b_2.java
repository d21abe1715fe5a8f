// Stand-in for Facebook Audience Network's internal banner ad view (renamed view.b_2), which the
// banner view com.facebook.ads.g resizes to its AdSize. The stand-in controller never makes one.
package com.facebook.ads.internal.view;

import android.content.Context;
import android.view.View;

/**
 * A banner ad's view.
 */
public class b_2 extends View {
    public b_2(Context context) {
        super(context);
    }
}

package com.zaldezo.apps;

import android.content.Context;

/**
 * Screen size and dp conversion.
 */
public class DensityUtil {

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds non-negative values to nearest: 90 dp at density
        // 1.75 is 157.5, which becomes 158.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

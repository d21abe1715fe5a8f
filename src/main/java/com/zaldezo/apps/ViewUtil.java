/*
 * Both helpers set visibility directly, and hide uses GONE, so hidden views take no layout space.
 */
package com.zaldezo.apps;

import android.view.View;

/**
 * Visibility shortcuts.
 */
public class ViewUtil {

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}

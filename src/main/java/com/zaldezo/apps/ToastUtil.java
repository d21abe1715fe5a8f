package com.zaldezo.apps;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the toast horizontally centred, offset by x, with its top y pixels below the top of
     * the screen.
     */
    public static void showToastAt(Context context, String text, int x, int y) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // A positive x moves the toast right of centre. y is measured down from the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, x, y);
        toast.show();
    }
}

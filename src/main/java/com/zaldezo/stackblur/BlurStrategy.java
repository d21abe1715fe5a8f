package com.zaldezo.stackblur;

import android.graphics.Bitmap;

/**
 * A way of blurring a bitmap.
 */
interface BlurStrategy {

    /**
     * Returns a blurred copy of the bitmap; the input is left untouched.
     *
     * @param radius the blur radius in pixels
     */
    Bitmap blur(Bitmap original, float radius);
}

/*
 * Blurs a 20 by 10 black bitmap whose corner from (10, 5) onward is white, with radius 3. It
 * checks exact values next to the corner, that distant pixels keep their colour, and that the
 * input is unchanged.
 */
package com.zaldezo.stackblur;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives real pixel storage, so getPixel returns what setPixel and the blur wrote.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JavaBlurStrategyTest {

    @Test
    public void aSharpEdgeIsSmoothedByTheStackWeightsAndTheInputIsLeftUntouched() {
        Bitmap input = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        input.eraseColor(Color.BLACK);
        for (int y = 5; y < 10; y++) {
            for (int x = 10; x < 20; x++) {
                input.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap blurred = new JavaBlurStrategy().blur(input, 3);
        // White fills the corner x >= 10, y >= 5. Radius 3 weighs offsets 0..3 as 4,3,2,1 out of
        // 16: rows give 255 * 6/16 = 95 beside the edge and 159 on it, then columns do the same.
        assertEquals(Color.rgb(59, 59, 59), blurred.getPixel(9, 5));
        assertEquals(Color.rgb(59, 59, 59), blurred.getPixel(10, 4));
        // At the corner, the row pass gives 159. The column pass weighs white rows 5 to 8 as
        // 4+3+2+1 = 10 of 16, so 159 × 10 / 16 = 99.
        assertEquals(Color.rgb(99, 99, 99), blurred.getPixel(10, 5));
        // More than three pixels from any white pixel on both axes, so it stays black.
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.WHITE, blurred.getPixel(19, 9));
        // The input keeps its colours, so the blur writes into a new bitmap.
        assertEquals(Color.BLACK, input.getPixel(9, 5));
        assertEquals(Color.WHITE, input.getPixel(10, 5));
    }
}

package com.zaldezo.stackblur;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stack blur in Java: each pixel becomes the average of its neighbours within the radius, weighted
 * by radius + 1 - distance, first along the rows, then along the columns. Edge pixels repeat
 * beyond the border. Each pass is split into slices run on StackBlur's executor.
 */
class JavaBlurStrategy implements BlurStrategy {

    @Override
    public Bitmap blur(Bitmap original, float radius) {
        // Works on an ARGB_8888 copy, so the input bitmap is left untouched.
        Bitmap bitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Packed ARGB ints, row-major: pixel (x, y) sits at y * width + x, which blurLine walks
        // with step 1 for rows and step width for columns.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        List<Callable<Void>> horizontal = new ArrayList<>(StackBlur.coreCount);
        List<Callable<Void>> vertical = new ArrayList<>(StackBlur.coreCount);
        for (int i = 0; i < StackBlur.coreCount; i++) {
            // The radius is truncated, so 2.9 blurs as 2. Radius 0 gives divisor 1 and leaves
            // pixels unchanged.
            horizontal.add(new BlurTask(pixels, width, height, (int) radius, StackBlur.coreCount, i, 1));
            vertical.add(new BlurTask(pixels, width, height, (int) radius, StackBlur.coreCount, i, 2));
        }
        try {
            // The vertical pass starts only when every row slice is done.
            StackBlur.executor.invokeAll(horizontal);
            StackBlur.executor.invokeAll(vertical);
        } catch (InterruptedException e) {
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs one slice: in round 1 a band of rows, in round 2 a band of columns.
     */
    private static class BlurTask implements Callable<Void> {

        private final int[] pixels;
        private final int width;
        private final int height;
        private final int radius;
        private final int totalCores;
        private final int coreIndex;
        private final int round;

        BlurTask(int[] pixels, int width, int height, int radius, int totalCores, int coreIndex, int round) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.radius = radius;
            this.totalCores = totalCores;
            this.coreIndex = coreIndex;
            this.round = round;
        }

        @Override
        public Void call() {
            if (round == 1) {
                // Bands are disjoint and cover every line: height 10 on 4 cores gives 0-2, 2-5,
                // 5-7 and 7-10. No two tasks write the same pixel.
                int start = height * coreIndex / totalCores;
                int end = height * (coreIndex + 1) / totalCores;
                for (int y = start; y < end; y++) {
                    blurLine(pixels, y * width, 1, width, radius);
                }
            } else {
                int start = width * coreIndex / totalCores;
                int end = width * (coreIndex + 1) / totalCores;
                for (int x = start; x < end; x++) {
                    blurLine(pixels, x, width, height, radius);
                }
            }
            return null;
        }
    }

    /**
     * Blurs the line of length pixels starting at offset and stepping by step, channel by channel.
     * The weighted sum moves one pixel on by adding the sum of the pixels entering on the right
     * side of the stack and taking away the sum of those leaving on the left.
     */
    private static void blurLine(int[] pixels, int offset, int step, int length, int radius) {
        int[] line = new int[length];
        for (int i = 0; i < length; i++) {
            line[i] = pixels[offset + i * step];
        }
        // Sum of the weights radius + 1 - |i|: radius 2 gives 1 + 2 + 3 + 2 + 1 = 9 = 3².
        int divisor = (radius + 1) * (radius + 1);
        int[] result = new int[length];
        // Shifts 0, 8, 16 and 24 are blue, green, red and alpha, so alpha is blurred too. Each
        // average is at most 255, so OR-ing it in never touches the next channel.
        for (int shift = 0; shift < 32; shift += 8) {
            // Sums at position 0: the weighted sum, the left half with the centre (weights falling
            // by one on the next step) and the right half beyond it (weights rising by one).
            long sum = 0;
            long sumOut = 0;
            long sumIn = 0;
            for (int i = -radius; i <= radius; i++) {
                int value = channel(line, i, shift);
                // Long arithmetic: at radius 3000 the weight total is 3001² = 9,006,001, and times
                // 255 that is already past the int range.
                sum += (long) (radius + 1 - Math.abs(i)) * value;
                if (i <= 0) {
                    sumOut += value;
                }
            }
            for (int i = 1; i <= radius + 1; i++) {
                sumIn += channel(line, i, shift);
            }
            for (int x = 0; x < length; x++) {
                result[x] |= (int) (sum / divisor) << shift;
                sum += sumIn - sumOut;
                sumOut += channel(line, x + 1, shift) - channel(line, x - radius, shift);
                sumIn += channel(line, x + radius + 2, shift) - channel(line, x + 1, shift);
            }
        }
        for (int i = 0; i < length; i++) {
            pixels[offset + i * step] = result[i];
        }
    }

    /**
     * One 8-bit channel of the pixel at index, the index held inside the line.
     */
    private static int channel(int[] line, int index, int shift) {
        // Out-of-line indices repeat the end pixels: -3 reads index 0, and length + 1 reads length
        // - 1.
        int clamped = index < 0 ? 0 : (index >= line.length ? line.length - 1 : index);
        return (line[clamped] >>> shift) & 0xff;
    }
}

/*
 * Blurs a bitmap in place with a native library, in two rounds that each split the work across
 * parallel tasks on StackBlur's shared executor. The static block records whether the library
 * loaded. blur runs every round-1 task, waits, then runs the round-2 tasks on the same copy.
 */
package com.zaldezo.stackblur;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class NativeBlurProcess implements BlurStrategy {

    /**
     * Each call handles the share of bitmapOut picked by threadIndex out of threadCount, for the
     * given round.
     */
    private static native void functionToBlur(Bitmap bitmapOut, int radius, int threadCount, int threadIndex, int round);

    private static boolean nativeLoaded = false;

    static {
        // Catching Throwable also covers a link error, so a failed load leaves nativeLoaded false
        // instead of breaking class initialisation.
        try {
            System.loadLibrary("blur");
            nativeLoaded = true;
        } catch (Throwable e) {
            // the library can fail to load; the Java implementation is used instead
            nativeLoaded = false;
        }
    }

    /**
     * Indicates if the native library was loaded correctly.
     * @return {@code true} if it's loaded, {@code false} if its not.
     */
    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    @Override
    public Bitmap blur(Bitmap in, float radius) {
        // The mutable copy takes the native writes and leaves the input unchanged.
        Bitmap bitmap = in.copy(Bitmap.Config.ARGB_8888, true);
        List<Callable<Void>> taskList = new ArrayList<>(StackBlur.coreCount);
        List<Callable<Void>> taskList2 = new ArrayList<>(StackBlur.coreCount);
        for (int i = 0; i < StackBlur.coreCount; i++) {
            // The cast truncates the radius, so 4.9 becomes 4.
            taskList.add(new BlurTask(bitmap, (int) radius, StackBlur.coreCount, i, 1));
            taskList2.add(new BlurTask(bitmap, (int) radius, StackBlur.coreCount, i, 2));
        }

        try {
            // invokeAll blocks until all tasks finish, so round 2 never overlaps round 1.
            StackBlur.executor.invokeAll(taskList);
            StackBlur.executor.invokeAll(taskList2);
        } catch (InterruptedException e) {
            // On interrupt, the partly blurred bitmap is still returned, and the thread's
            // interrupt flag is set again.
            Thread.currentThread().interrupt();
        }

        return bitmap;
    }

    private static class BlurTask implements Callable<Void> {

        private final Bitmap mBitmap;
        private final int mRadius;
        private final int mTotalCores;
        private final int mCoreIndex;
        private final int mRound;

        public BlurTask(Bitmap bitmap, int radius, int totalCores, int coreIndex, int round) {
            mBitmap = bitmap;
            mRadius = radius;
            mTotalCores = totalCores;
            mCoreIndex = coreIndex;
            mRound = round;
        }

        @Override
        public Void call() {
            functionToBlur(mBitmap, mRadius, mTotalCores, mCoreIndex, mRound);
            return null;
        }
    }
}

package com.zaldezo.stackblur;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blurs a bitmap, using the native implementation on the supported device model when the
 * native library is loaded, and the Java implementation otherwise.
 */
public class StackBlur {

    /**
     * The detected core count of this device.
     */
    static final int coreCount = Runtime.getRuntime().availableProcessors();

    /**
     * The executor service to run the threads.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(coreCount);
    /**
     * Not consulted when choosing the implementation.
     */
    private static volatile boolean nativeEnabled = true;
    private final Bitmap source;
    private BlurStrategy strategy;
    private Bitmap result;

    public StackBlur(Bitmap source) {
        this.source = source;
        BlurStrategy strategy;
        // The native path is used only with the library loaded and on this exact model string.
        // Every other device uses Java.
        if (NativeBlurProcess.isNativeLoaded() && Build.MODEL.equals("HM NOTE 1W")) {
            // native library loaded and running on the HM NOTE 1W model
            strategy = new NativeBlurProcess();
        } else {
            // otherwise use the Java implementation
            strategy = new JavaBlurStrategy();
        }

        this.strategy = strategy;
    }

    /**
     * Blurs the source bitmap, falling back to the Java implementation if the native one fails.
     *
     * @param radius The blur radius.
     * @return The blurred bitmap.
     */
    public Bitmap blur(int radius) {
        try {
            // The pool is shared by every instance and sized to the core count, so concurrent
            // blurs queue behind each other.
            result = strategy.blur(source, radius);
        } catch (Exception e) {
            e.printStackTrace();
            // Only a native failure falls back. The strategy stays Java for later calls. A Java
            // failure leaves result at its previous value, which is null on the first call.
            if (strategy instanceof NativeBlurProcess) {
                strategy = new JavaBlurStrategy();
                result = strategy.blur(source, radius);
            }
        }
        return result;
    }
}

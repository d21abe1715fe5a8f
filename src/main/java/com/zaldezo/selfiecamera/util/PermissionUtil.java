package com.zaldezo.selfiecamera.util;

import android.os.Build;

/**
 * Device capabilities the screens check.
 */
public class PermissionUtil {

    /**
     * Whether the renderer runs the smooth filter; it runs every filter.
     */
    public static boolean smoothSupported = true;

    /**
     * Whether the system grants dangerous permissions at run time (Android 6.0, SDK 23, and up),
     * so another app may lack one it was not given.
     */
    public static boolean isRuntimePermissionSupported() {
        // Checked against the running device's SDK level, so the answer varies by device, not by
        // build.
        return Build.VERSION.SDK_INT >= 23;
    }
}

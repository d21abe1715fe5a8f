package com.zaldezo.apps;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

/**
 * Device and package checks used by the screens and the ad banner.
 */
public class AdConfig {

    /**
     * True when the device supports OpenGL ES 2.0 or later.
     */
    public static boolean isGlSupported(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The high 16 bits hold the major version and the low 16 bits the minor, so 0x20000 is 2.0
        // and 0x30001 is 3.1.
        return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /**
     * True on a tablet-size (large or xlarge) screen, which gets the 90 dp banner instead of 50 dp.
     */
    public static boolean useLargeBanner(Context context) {
        // The mask keeps only the size bits. LARGE and XLARGE have higher values than SMALL,
        // NORMAL and UNDEFINED, so one comparison covers both.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the package is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // A package that is not installed throws NameNotFoundException, which is turned into
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The id of the app's drawable with this name, 0 when there is none.
     */
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The android.resource Uri of one of the app's resources.
     */
    public static Uri getUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + resId);
    }
}

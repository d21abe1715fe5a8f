/*
 * Thin static wrappers over the app's default SharedPreferences, plus named helpers for the share
 * counter, the rated flag and the background blur level. Every write goes through apply, so the
 * in-memory value changes at once and the disk write happens later in the background.
 */
package com.zaldezo.selfiecamera.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defvalue) {
        return getPreferences(context).getBoolean(key, defvalue);
    }
    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * Reads and then writes. With no stored value the count starts at 0, so the first call stores
     * 1.
     */
    public static void incrementShareTimes(Context ctx) {
        int shareTimes = SharedPrefs.getShareTimes(ctx);
        putInt(ctx, "ShareTimes", shareTimes + 1);
    }

    public static int getShareTimes(Context ctx) {
        return getInt(ctx, "ShareTimes", 0);
    }


    public static boolean isRated(Context ctx) {
        return getBoolean(ctx, "Rated", false);
    }

    /**
     * Only ever stores true; no method here clears the flag.
     */
    public static void setRated(Context ctx) {
        putBoolean(ctx, "Rated", true);
    }

    /**
     * Returns -1 until setImageBgBlurLevel has stored a value.
     */
    public static int getImageBgBlurLevel(Context ctx) {
        return getInt(ctx, "imageBgBlurLevel", -1);
    }

    public static void setImageBgBlurLevel(Context ctx, int value) {
        putInt(ctx, "imageBgBlurLevel", value);
    }

}

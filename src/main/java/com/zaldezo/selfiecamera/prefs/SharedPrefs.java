package com.zaldezo.selfiecamera.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putInt2(Context context, String key, int value) {
        // apply() writes in the background, so a read right after sees the new value in memory but
        // it may not be on disk yet.
        getPreferences(context).edit().putInt(key, value).apply();
    }
    public static int getInt2(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static boolean getBoolean2(Context context, String key, boolean defvalue) {
        return getPreferences(context).getBoolean(key, defvalue);
    }
    public static void putBoolean2(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString2(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
    public static String getString2(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void incrementShareTimes(Context ctx) {
        // Read then write with no lock; two calls at once can lose an increment.
        int shareTimes = SharedPrefs.getShareTimes(ctx);
        putInt2(ctx, "ShareTimes", shareTimes + 1);
    }

    public static int getShareTimes(Context ctx) {
        return getInt2(ctx, "ShareTimes", 0);
    }


    public static boolean isRated(Context ctx) {
        return getBoolean2(ctx, "Rated", false);
    }

    public static void setRated(Context ctx) {
        putBoolean2(ctx, "Rated", true);
    }

    public static int getImageBgBlurLevel(Context ctx) {
        // -1 means no level has been saved yet.
        return getInt2(ctx, "imageBgBlurLevel", -1);
    }

    public static void setImageBgBlurLevel(Context ctx, int value) {
        putInt2(ctx, "imageBgBlurLevel", value);
    }

}

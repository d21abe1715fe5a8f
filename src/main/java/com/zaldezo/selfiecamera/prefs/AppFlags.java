package com.zaldezo.selfiecamera.prefs;

/**
 * Process-wide switches.
 */
public class AppFlags {

    /**
     * When true, the camera starts with no filter instead of restoring the saved one.
     */
    public static boolean skipSavedFilter = false;
}

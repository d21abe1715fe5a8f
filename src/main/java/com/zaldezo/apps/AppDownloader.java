package com.zaldezo.apps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in the store.
 */
public class AppDownloader {

    /**
     * Opens the store app on the package's page, or the store web page when no store app is
     * installed.
     */
    public static void startDownload(Activity activity, String packageName) {
        // The market: scheme works only when a store app handles it. Otherwise
        // ActivityNotFoundException leads to the web page.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // When no app handles https either, this second call throws to the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}

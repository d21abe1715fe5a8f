package com.zaldezo.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;

/**
 * Asks the user to rate the app. Rate marks the app as rated and opens its store page; Later
 * closes the dialog.
 */
public class RateDialog {

    private final Activity activity;
    private final SessionTracker sessionTracker;

    public RateDialog(Activity activity, SessionTracker sessionTracker) {
        this.activity = activity;
        this.sessionTracker = sessionTracker;
    }

    /**
     * Shows the dialog through the session tracker, which dismisses it when the session ends.
     */
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.apps_rate_title);
        builder.setMessage(R.string.apps_rate_message);
        builder.setPositiveButton(R.string.apps_rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marked as rated before the store opens, so it counts even if the store page
                // cannot be shown.
                SharedPrefs.setRated(activity);
                // Uses this app's own package name, which opens its own store page.
                AppDownloader.startDownload(activity, activity.getPackageName());
            }
        });
        builder.setNegativeButton(R.string.apps_rate_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // attachDialog shows the dialog, lets endSession dismiss it, and blocks further prompts
        // for the rest of this session. Later never marks the app as rated, so the prompt may
        // return in a later session.
        sessionTracker.attachDialog(builder.create());
    }
}

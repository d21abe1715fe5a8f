/*
 * Builds an AlertDialog with a fixed title and message from string resources and shows it at once.
 * The activity passed in is both the dialog's context and the screen its button closes.
 */
package com.zaldezo.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zaldezo.selfiecamera.R;

/**
 * The alert shown when a screen's layout cannot be inflated; OK finishes the screen.
 */
public class ErrorDialogHelper {

    private final Activity activity;

    public ErrorDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.error_text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog window is closed before the activity that owns it finishes.
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.create().show();
    }
}

/*
 * Starts ACTION_SEND intents that share an image Uri with a given MIME type, either through the
 * system chooser or aimed at one package. If the target package is not installed, shareToApp shows
 * a dialog instead. The dialog offers to download that app, to share through an intent with no
 * package set, or to cancel. Exceptions from starting activities or showing the dialog are caught
 * rather than passed to the caller.
 */
package com.zaldezo.selfiecamera.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldezo.apps.AdConfig;
import com.zaldezo.apps.AppDownloader;
import com.zaldezo.selfiecamera.R;

public class ShareUtil {

    /**
     * share image
     */
    public static void shareImage(final Activity activity, final Uri imageUri, String type) {

        // Build share intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType(type);//image type, jpg, png
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        try {
            // The chooser lists every app that handles the type; an ActivityNotFoundException or
            // any other exception is printed and swallowed.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * share image to specific app
     *
     * @param imageUri    address of previously saved image to share
     * @param type        mime type. jpg, png, etc.
     */
    public static void shareToApp(final Activity activity, String packageName, Uri imageUri, String type) {
        boolean isInstalledApp = false;

        // Build share intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only an installed package gets setPackage; otherwise this intent is never started, and
        // the dialog builds its own.
        if (AdConfig.isAppInstalled(activity, packageName)) {
            isInstalledApp = true;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packageName);
        }
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);

        // This one package also gets a fixed caption text; packageName must be non-null, since
        // equals is called on it.
        if (packageName.equals("com.instagram.android")) {
            intent.putExtra(Intent.EXTRA_TEXT, "#loveselfie");
        }

        intent.setType(type);//image type, jpg, png
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        if (isInstalledApp) {
            try {
                if ("com.instagram.android".equals(packageName)) {
                    // The same package is started for a result with request code 1, which reaches
                    // the activity's onActivityResult; other packages use plain startActivity, and
                    // failures are silently ignored.
                    activity.startActivityForResult(intent, 1);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {}
        } else {
            showAppNotInstalledDialog(activity, packageName, imageUri, type);
        }
    }

    private static void showAppNotInstalledDialog(final Activity activity, final String packageName, Uri imageUri,
                                                  String type) {
        // Build share intent for Use other apps
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType(type);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // prepare dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.no_app_dialog);
        // Color 0 is fully transparent, removing the dialog window's default background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        //Prepare info
        String appName = "";
        // Five known package names map to display names; any other package leaves appName empty,
        // and the empty name goes into all three format strings.
        if (packageName.equals("com.instagram.android")) {
            appName = "Instagram";
        } else if (packageName.equals("com.facebook.katana")) {
            appName = "Facebook";
        } else if (packageName.equals("com.twitter.android")) {
            appName = "Twitter";
        } else if (packageName.equals("com.whatsapp")) {
            appName = "Whatsapp";
        } else if (packageName.equals("com.tencent.mm")) {
            appName = "WeChat";
        }
        String title = String.format(activity.getString(R.string.app_not_installed_title), appName);
        String content = String.format(activity.getString(R.string.app_not_installed_content), appName);
        // The download label uses the upper-cased name.
        String downloadLabel = String.format(activity.getString(R.string.app_not_installed_download_app), appName.toUpperCase());

        // These views must exist in the no_app_dialog layout, or the setText calls below throw a
        // NullPointerException.
        TextView tvTitle = (TextView) dialog.findViewById(R.id.no_app_dialog_title);
        TextView tvContent = (TextView) dialog.findViewById(R.id.no_app_dialog_content);
        TextView tvTitleNotClear = (TextView) dialog.findViewById(R.id.btn_download_app);
        TextView textNotClear = (TextView) dialog.findViewById(R.id.btn_cancel);

        tvTitle.setText(title);
        tvContent.setText(content);
        tvTitleNotClear.setText(downloadLabel);

        //show
        try {
            // A failed show is ignored, and the listeners are still attached afterwards.
            dialog.show();
        } catch (Exception e) {}
        dialog.findViewById(R.id.btn_download_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed first, then AppDownloader takes over with the same
                // package name.
                AppDownloader.startDownload(activity, packageName);
            }
        });

        dialog.findViewById(R.id.btn_share_with_other_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // With no package set, the system resolves the handler for this intent rather
                    // than a chooser listing targets.
                    activity.startActivity(intent);
                } catch (Exception e) {}
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}

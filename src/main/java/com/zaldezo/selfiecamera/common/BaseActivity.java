/*
 * Base for the app's activities. onCreate applies ActivityHelper, creates an ad manager and a
 * session tracker, runs the initViews hook, and initializes the Facebook and Fabric SDKs if they
 * are not already set up. setContentView swallows layout inflation errors, sets contentFailed and
 * shows an error dialog. When that flag is set, onResume and onPause skip ad scheduling and the
 * session start and end, so subclasses should check contentFailed after setting content.
 */
package com.zaldezo.selfiecamera.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.fabric.sdk.android.Fabric;

import com.zaldezo.apps.ActivityHelper;
import com.zaldezo.apps.ErrorDialogHelper;
import com.zaldezo.apps.SessionTracker;
import com.zaldezo.selfiecamera.ads.AdManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;

public abstract class BaseActivity extends AppCompatActivity {

    protected AdManager adManager;

    protected SessionTracker sessionTracker;
    // Flag for content failure to prevent from calling other lifecycle methods.
    protected boolean contentFailed;

    /**
     * Called from onCreate before the SDK setup, so it runs before any code a subclass places
     * after super.onCreate.
     */
    public void initViews() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.apply(this);
        sessionTracker = new SessionTracker();

        adManager = new AdManager(this);

        initViews();
        // The isInitialized checks keep each SDK from being set up again when later activities are
        // created.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        if (!Fabric.isInitialized()) {
            Fabric.with(getApplicationContext(), new Crashlytics());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both onResume and onPause test the same flag, so session start and end calls stay
        // paired.
        if (!contentFailed) {
            adManager.scheduleCheck();
            sessionTracker.startSession();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!contentFailed) {
            adManager.releaseAds();
            sessionTracker.endSession();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (Exception e) {
            e.printStackTrace();
            contentFailed = true;
            // Show a failure dialog
            ErrorDialogHelper dialogHelper = new ErrorDialogHelper(this);
            dialogHelper.show();
        }
    }

    public void trackDialog(Dialog dialog) {
        sessionTracker.attachDialog(dialog);
    }
}

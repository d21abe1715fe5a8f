/*
 * Hosts the camera screen: it checks GL support, inflates the layout and then puts one of three
 * fragments (camera preview, photo preview, Instagram adjust) into content_frame. One PhotoState,
 * AdManager and CameraController are created here and passed to whichever fragment is shown, so
 * the fragments share capture state through this activity. The index of the shown fragment is kept
 * in currentFragment, saved to the bundle, and used after recreation to show the same screen
 * again. Key presses and activity results go to whichever of those fragments is visible, and an
 * unhandled back press finishes the activity and kills the process.
 */
package com.zaldezo.selfiecamera.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zaldezo.apps.ActivityHelper;
import com.zaldezo.apps.AdConfig;
import com.zaldezo.apps.AnalyticsLogger;
import com.zaldezo.apps.CrashHandler;
import com.zaldezo.apps.ErrorDialogHelper;
import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.ads.AdManager;
import com.zaldezo.selfiecamera.camera.fragment.CameraPreviewFragment;
import com.zaldezo.selfiecamera.camera.fragment.InstagramAdjustFragment;
import com.zaldezo.selfiecamera.camera.fragment.PhotoPreviewFragment;
import com.zaldezo.selfiecamera.media.ImagesManager;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.util.AppContext;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.fabric.sdk.android.Fabric;
import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CameraActivity extends AppCompatActivity {

    /**
     * One capture state for the whole activity, handed by reference to each fragment that is shown
     * and saved to and restored from the instance-state bundle.
     */
    private PhotoState photoState = new PhotoState();

    /**
     * Index of the shown screen: 0 camera preview, 1 photo preview, 2 Instagram adjust. Each show*
     * method sets it once its transaction is committed or skipped, and onCreate maps it back to a
     * show* call after recreation.
     */
    private int currentFragment = 0;

    private ErrorLogger logger = new ErrorLogger(AppContext.getInstance().getContext());

    private AdManager adManager;

    /**
     * Set when setContentView throws; onResume, onPause and onStop then skip their work, and no
     * fragment is ever shown.
     */
    protected boolean layoutFailed;

    /**
     * Created by initCameraController and released in onStop; stays null when GL is unsupported or
     * the layout failed, which is why onStop checks for null.
     */
    private CameraController cameraController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.apply(this);

        // Without GL support only the error dialog is shown; none of the objects below are
        // created, and the dialog's OK button finishes the activity.
        if (!AdConfig.isGlSupported(this)) {
            showGlError();
        } else {
            try {
                // Inflation errors are caught so the activity shows an error dialog instead of
                // crashing; layoutFailed then keeps the rest of onCreate and the lifecycle
                // callbacks from touching objects that were never created.
                setContentView(R.layout.activity_selfie_camera);
            } catch (Exception e) {
                e.printStackTrace();
                layoutFailed = true;
                ErrorDialogHelper errorDialogHelper = new ErrorDialogHelper(this);
                errorDialogHelper.show();
            }
            if (!layoutFailed) {
                // These must exist before any show* call, because those calls hand photoState,
                // adManager and cameraController to the fragment.
                adManager = new AdManager(this);
                adManager.hideAds();
                // Sets photoState.fromOtherApp from the launching intent; exitApp reads it to
                // decide whether to report RESULT_CANCELED.
                checkCaptureIntent();
                initCrashHandling();
                initCameraController();

                //restore state
                if (savedInstanceState == null) {
                    showDefaultFragment();
                } else {
                    restoreState(savedInstanceState);
                    switch (currentFragment) {
                        case 0:
                            showCameraPreview();
                            break;
                        case 1:
                            showPhotoPreview();
                            break;
                        case 2:
                            showInstagramAdjust();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void initCameraController() {
        // The null check keeps a single controller for this activity instance even if the method
        // runs again.
        if (cameraController == null) {
            cameraController = new CameraController(this,
                    CameraPreview.ScaleType.FitToParent, null,
                    new GPUImage(getApplicationContext()));
        }
    }

    private void checkCaptureIntent() {
        // check if called from other app
        final Intent intent = getIntent();
        // Only ACTION_IMAGE_CAPTURE and INTENT_ACTION_STILL_IMAGE_CAMERA count as a request from
        // another app; a null intent or any other action leaves fromOtherApp false.
        if (intent == null || !(MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intent.getAction()))) {
            photoState.fromOtherApp = false;
        } else {
            photoState.fromOtherApp = true;
        }
    }

    private void restoreState(final Bundle savedInstanceState) {
        photoState.restoreState(savedInstanceState);
        // Reads the key written in onSaveInstanceState; a bundle without it yields 0, the camera
        // preview.
        currentFragment = savedInstanceState.getInt("CurrentFragment");
    }

    private void showGlError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.no_opengl20);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Setup CrashHandler, Facebook and Crashlytics.
     */
    private void initCrashHandling() {
        // Each step is guarded, so a recreated activity does not install a second CrashHandler or
        // initialise the Facebook SDK or Fabric again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(getApplicationContext()));
        }
        // facebook
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        // crashlytics
        if (!Fabric.isInitialized()) {
            Fabric.with(getApplicationContext(), new Crashlytics());
        }
    }

    /**
     * Called only on a fresh start. Unlike showCameraPreview it adds rather than replaces, and
     * commits only when the fragment is not yet attached.
     */
    private void showDefaultFragment() {
        try {
            Log.d("CameraActivity", "show default fragment");
            logger.logMessage("Show camera preview fragment");
            AnalyticsLogger.log("Show camera preview fragment");
            // Clears the previous photo and the image cache, so showing the camera discards the
            // last capture.
            prepareSession();
            // Create new fragment and transaction
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // get previous fragment
            CameraPreviewFragment fragment = (CameraPreviewFragment) fragmentManager.findFragmentByTag("CameraPreview");
            if (fragment == null) {
                fragment = new CameraPreviewFragment();
            }
            fragment.setPhotoState(photoState);
            fragment.setAdManager(adManager);
            fragment.setCameraController(cameraController);
            // Add the fragment to the content frame if it is not added yet
            if (!fragment.isAdded()) {
                transaction.add(R.id.content_frame, fragment, "CameraPreview");
                // commitAllowingStateLoss lets the commit go through even after
                // onSaveInstanceState, at the cost of the change not being kept in the saved
                // state.
                transaction.commitAllowingStateLoss();
            }
            currentFragment = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCameraPreview() {
        try {
            logger.logMessage("Show camera preview fragment");
            AnalyticsLogger.log("Show camera preview fragment");
            // Like showDefaultFragment, this clears the photo and cache first, so returning here
            // from another screen drops the captured image.
            prepareSession();
            // Create new fragment and transaction
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // get previous fragment
            CameraPreviewFragment fragment = (CameraPreviewFragment) fragmentManager.findFragmentByTag("CameraPreview");
            if (fragment == null) {
                fragment = new CameraPreviewFragment();
            }
            fragment.setPhotoState(photoState);
            fragment.setAdManager(adManager);
            fragment.setCameraController(cameraController);
            // Replace whatever is in the content frame with this fragment
            if (fragment != null && fragment.isVisible()) {

            } else {
                transaction.replace(R.id.content_frame, fragment, "CameraPreview");
                transaction.commitAllowingStateLoss();
            }
            currentFragment = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This path does not call prepareSession, so the photo held in photoState stays available to
     * the preview.
     */
    public void showPhotoPreview() {
        try {
            logger.logMessage("Show photo preview fragment");
            AnalyticsLogger.log("Show photo preview fragment");
            // Create new fragment and transaction
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // get previous fragment
            PhotoPreviewFragment fragment = (PhotoPreviewFragment) fragmentManager.findFragmentByTag("PhotoPreview");
            if (fragment == null) {
                fragment = new PhotoPreviewFragment();
            }
            fragment.setPhotoParams(photoState);
            fragment.setAdManager(adManager);
            // Replace whatever is in the content frame with this fragment
            if (fragment != null && fragment.isVisible()) {

            } else {
                transaction.replace(R.id.content_frame, fragment, "PhotoPreview");
                transaction.commitAllowingStateLoss();
            }
            currentFragment = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showInstagramAdjust() {
        try {
            logger.logMessage("Show instagram fragment");
            AnalyticsLogger.log("Show instagram fragment");
            // Create new fragment and transaction
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // get previous fragment
            InstagramAdjustFragment fragment = (InstagramAdjustFragment)
                    fragmentManager.findFragmentByTag("InstagramAdjust");
            if (fragment == null) {
                fragment = new InstagramAdjustFragment();
            }
            // This fragment gets only photoState, not the ad manager or the camera controller.
            fragment.setSourceImage(photoState);
            // Replace whatever is in the content frame with this fragment
            if (fragment != null && fragment.isVisible()) {

            } else {
                transaction.replace(R.id.content_frame, fragment, "InstagramAdjust");
                transaction.commitAllowingStateLoss();
            }
            currentFragment = 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Pairs with restoreState, which reads this key and lets photoState read its own entries
        // from the same bundle.
        outState.putInt("CurrentFragment", currentFragment);
        photoState.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!layoutFailed) {
            maximizeBrightness();
            // facebook app event
            try {
                // Loads the AsyncTask class before the Facebook call; an exception from either is
                // ignored.
                Class.forName("android.os.AsyncTask");
                AppEventsLogger.activateApp(this.getApplicationContext());
            } catch (final Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!layoutFailed) {
            // facebook
            try {
                // Catches Throwable, wider than the Exception caught in onResume, so errors from
                // the Facebook SDK are ignored here as well.
                AppEventsLogger.deactivateApp(this.getApplicationContext());
            } catch (final Throwable t) {
                // ignored
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the camera once the activity is no longer visible; the controller object itself
        // is kept for this activity instance.
        if (!layoutFailed && cameraController != null) {
            cameraController.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoState.capturedPhotoUri = null;
    }

    private void prepareSession() {
        photoState.clearPhoto();
        ImagesManager.getInstance().clearCache(this);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Each visible fragment is offered the key in the order camera preview, photo preview,
        // Instagram adjust; the first that returns true consumes it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Handle camera preview's key down.
        final CameraPreviewFragment cameraPreviewFragment =
                (CameraPreviewFragment) fragmentManager.findFragmentByTag("CameraPreview");
        if (cameraPreviewFragment != null && cameraPreviewFragment.isVisible()) {
            if (cameraPreviewFragment.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        // Handle photo preview's key down.
        final PhotoPreviewFragment photoPreviewFragment =
                (PhotoPreviewFragment) fragmentManager.findFragmentByTag("PhotoPreview");
        if (photoPreviewFragment != null && photoPreviewFragment.isVisible()) {
            if (photoPreviewFragment.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        // Handle instagram adjust's key down.
        final InstagramAdjustFragment instagramAdjustFragment = (InstagramAdjustFragment)
                fragmentManager.findFragmentByTag("InstagramAdjust");
        if (instagramAdjustFragment != null && instagramAdjustFragment.isVisible()) {
            if (instagramAdjustFragment.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        // Handle back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void exitApp() {
        // When launched by another app's capture intent, RESULT_CANCELED is set before finishing.
        if (photoState.fromOtherApp) {
            setResult(RESULT_CANCELED);
        }
        finish();
        // Killing the process right after finish also ends every thread of the app, including the
        // camera handler threads.
        Process.killProcess(Process.myPid());
    }

    private void maximizeBrightness() {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window brightness below 0.8, including the default negative value meaning no override,
        // is raised to 0.8: -1.0 or 0.5 become 0.8, while 0.9 is left as it is.
        if (params.screenBrightness < 0.8) {
            params.screenBrightness = 0.8f;
            getWindow().setAttributes(params);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // refresh the photo
        if (requestCode == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // step1 check if fragment is photo, re-render;
            PhotoPreviewFragment photoPreviewFragment = (PhotoPreviewFragment)
                    fragmentManager.findFragmentByTag("PhotoPreview");
            if (photoPreviewFragment != null && photoPreviewFragment.isVisible()) {
                photoPreviewFragment.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // step2 check if fragment is instagram, re-render;
            InstagramAdjustFragment instagramAdjustFragment = (InstagramAdjustFragment)
                    fragmentManager.findFragmentByTag("InstagramAdjust");
            if (instagramAdjustFragment != null && instagramAdjustFragment.isVisible()) {
                instagramAdjustFragment.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

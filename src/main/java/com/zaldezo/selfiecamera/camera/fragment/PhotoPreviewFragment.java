/*
 * Shows a captured photo after it has been processed off the main thread, then saves, shares or
 * hands the photo back to the app that asked for it. After onActivityCreated lays out the views,
 * renderPreview runs ImageProcessor on a plain thread and posts message 1000 or 1001 to uiHandler,
 * which then shows the bitmap and slides in the buttons, or returns to the camera. Each button
 * starts a SaveTask or SaveImageTask on the thread pool, and their callbacks clear the task field,
 * remove the shared spinner and pass the saved Uri on. The saveTask field lets only one save run
 * at a time, and needsRefresh carries a finished share over to the next onResume.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zaldezo.apps.AdConfig;
import com.zaldezo.apps.AnalyticsLogger;
import com.zaldezo.apps.DensityUtil;
import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.apps.RateDialog;
import com.zaldezo.apps.ToastUtil;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.ads.AdManager;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.camera.CaptureListener;
import com.zaldezo.selfiecamera.common.BaseFragment;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.save.ImageProcessor;
import com.zaldezo.selfiecamera.save.SaveImageTask;
import com.zaldezo.selfiecamera.save.SaveTask;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.util.AppContext;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.ImageFileNamer;
import com.zaldezo.selfiecamera.util.PermissionUtil;
import com.zaldezo.selfiecamera.util.ShareUtil;

import java.io.File;
import java.util.Calendar;

/**
 * Preview screen shown after a capture: it renders the processed photo in the background, then
 * offers save, share and Instagram, or confirm and cancel when another app asked for the photo. It
 * must receive setPhotoParams and setAdManager before onActivityCreated, because initViews
 * and resumeSession dereference both.
 */
public class PhotoPreviewFragment extends BaseFragment implements View.OnClickListener {
    private ImageView previewImage;
    private LinearLayout bottomLayout;
    private ImageView instagramButton;
    private ImageView saveButton;
    private ImageView shareButton;

    private ProgressBar progressBar;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private PhotoState photoParams;
    /**
     * Written by the render thread and read by uiHandler on the main thread; it is recycled both
     * when it is replaced and in onDetach.
     */
    private Bitmap previewBitmap;

    /**
     * Non-null while a save started by save, share or Instagram is running. Each of those paths
     * does nothing while it is set, so only one such save runs at a time; every callback sets it
     * back to null.
     */
    private SaveTask saveTask;
    private final String logTag = "PhotoPreview";
    private ErrorLogger eventLogger = new ErrorLogger(AppContext.getInstance().getContext());

	/**
	 * Set once the photo has been handed to another app. onResume then runs checkSharePrompt a
	 * single time and clears the flag.
	 */
	private boolean needsRefresh = false;
    /**
     * The task started by confirmPhoto. onDetach always cancels it, whatever taskCancelable holds.
     */
    private SaveImageTask exportTask;
    /**
     * Cleared when the flow moves to the Instagram adjust screen, so that onDetach no longer
     * cancels saveTask.
     */
    private boolean taskCancelable = true;
    private AdManager adManager;
    private ImageView waterMark;

    /**
     * Runs only while the bar is not on screen; initViews leaves it INVISIBLE for this. It slides
     * the bar in from the right by animating translationX from the bar's width down to 0 over 300
     * ms, after clearing any running animation.
     */
    private void showBottomLayout() {
        if (bottomLayout != null && !bottomLayout.isShown()) {
            bottomLayout.clearAnimation();
            bottomLayout.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(bottomLayout, "translationX", new float[]{(float) bottomLayout.getWidth(), 0.0F});
            animator.setDuration(300L);
            animator.start();
        }
    }

    /**
     * One spinner is created on demand and shared by every button. hideProgressFor drops it, so
     * the next call builds a new one.
     */
    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(true);
        }
        return progressBar;
    }

    /**
     * Does nothing while the spinner is already attached. A second operation therefore leaves its
     * own view visible with no spinner. The spinner is added to the view's parent with FrameLayout
     * parameters, centred, and the view is then set to GONE so the spinner takes its place.
     */
    private void showProgressFor(View view) {
        if (!getProgressBar().isShown()) {
            ViewGroup parent = (ViewGroup) view.getParent();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            parent.addView(getProgressBar(), params);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the view only if the spinner was attached somewhere. It detaches the spinner from
     * whatever parent holds it and then drops the reference.
     */
    private void hideProgressFor(View view) {
        if (progressBar != null && progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
            view.setVisibility(View.VISIBLE);
            progressBar = null;
        }
    }

    /**
     * Goes back to the camera preview of the hosting CameraActivity, which the cast requires. It
     * does this only while the fragment is added and the activity is not finishing.
     */
    private void closeCameraActivity() {
        if (getActivity() != null) {
            CameraActivity activity = (CameraActivity) getActivity();
            if (isAdded() && !activity.isFinishing()) {
                activity.showCameraPreview();
            }

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.photo_preview;
    }

    /**
     * initViews must run before renderPreview, because renderPreview places the spinner over
     * previewImage, which initViews looks up. If contentFailed is set, the activity is finished
     * and no views are touched.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null) {
            activity = getActivity();
        }

        if (contentFailed) {
            getActivity().finish();
        } else {
            initViews();
            renderPreview();
        }
    }

    public void onStart() {
        super.onStart();
        if (!contentFailed) {
            AnalyticsTracker.sendScreen(activity, logTag);
        }
    }

    /**
     * A share returns here when the user comes back from the other app, which is why the rating
     * check waits for needsRefresh.
     */
    public void onResume() {
        super.onResume();
        if (!contentFailed) {
            if (this.needsRefresh) {
                checkSharePrompt();
                this.needsRefresh = false;
            }

            resumeSession();
        }
    }

    public void onStop() {
        super.onStop();
        if (!contentFailed) {
            pauseSession();
        }
    }

    /**
     * Called on every resume. It dereferences adManager, so setAdManager must already have been
     * called.
     */
    private void resumeSession() {
        this.adManager.scheduleCheck();
        this.adManager.showAds();
    }

    /**
     * Called from onStop, so the ads stay released while the screen is not visible.
     */
    private void pauseSession() {
        this.adManager.releaseAds();
        this.adManager.hideAds();
    }

    /**
     * adjustPreviewSize runs only after previewImage and bottomLayout have been found, since it
     * resizes both. A non-null capturedPhotoUri means the photo is already stored, so the save
     * button shows the confirm icon from the start.
     */
    private void initViews() {
        previewImage = (ImageView) getView().findViewById(R.id.photo_preview);
        previewImage.setOnTouchListener(createSwipeListener());
        bottomLayout = (LinearLayout) getView().findViewById(R.id.bottom_layout);
        bottomLayout.setVisibility(View.INVISIBLE);
        adjustPreviewSize();

        instagramButton = (ImageView) getView().findViewById(R.id.btn_instagram);
        saveButton = (ImageView) getView().findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        if (this.photoParams.capturedPhotoUri != null) {
            saveButton.setImageResource(R.drawable.ic_confirm);
        }
        shareButton = (ImageView) getView().findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        cancelButton = (ImageView) getView().findViewById(R.id.btn_cancel);
        confirmButton = (ImageView) getView().findViewById(R.id.btn_confirm);
        waterMark = (ImageView) getView().findViewById(R.id.water_mark);
        // When another app asked for the photo, only cancel and confirm are offered. Otherwise
        // only Instagram, save and share are offered, and click listeners are set only on the
        // buttons that are shown.
        if (this.photoParams.fromOtherApp) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(this);
            setButtonVisible(confirmButton, true);
            confirmButton.setOnClickListener(this);
            setButtonVisible(instagramButton, false);
            setButtonVisible(saveButton, false);
            setButtonVisible(shareButton, false);
        } else {
            setButtonVisible(instagramButton, true);
            instagramButton.setOnClickListener(this);
            setButtonVisible(saveButton, true);
            saveButton.setOnClickListener(this);
            setButtonVisible(shareButton, true);
            shareButton.setOnClickListener(this);
            cancelButton.setVisibility(View.GONE);
            setButtonVisible(confirmButton, false);
        }
    }

    /**
     * Swipes are only reported to analytics and do not change the screen. The listener returns
     * false, so it never consumes the touch.
     */
    private View.OnTouchListener createSwipeListener() {
        return new View.OnTouchListener() {
            private final int swipeThreshold = 10;
            float startX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float endX = motionEvent.getX();
                        // The threshold is 10 doubled, so 20 px. For example, a touch going down
                        // at x=300 and up at x=250 gives -50, which is below -20, so it counts as
                        // Left. A move of 15 px either way sends nothing.
                        if (endX - startX < -swipeThreshold * 2) {
                            AnalyticsTracker.sendEvent(activity, "Swipe","Left", logTag );
                        } else if (endX - startX > swipeThreshold * 2) {
                            AnalyticsTracker.sendEvent(activity, "Swipe","Right", logTag );
                        }
                }
                return false;
            }
        };
    }

    /**
     * Toggles the button's parent container rather than the button itself, so each button must sit
     * directly inside a FrameLayout or the cast fails.
     */
    private void setButtonVisible(View view, boolean visible) {
        ((FrameLayout) view.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sizes the frame, the image and the bottom bar from the screen size and the camera ratio,
     * where ratioX is the width part and ratioY the height part.
     */
    private void adjustPreviewSize() {
        // resize relative to the screen size
        int rawHeight;
        int rawWidth = DensityUtil.getScreenWidth(activity);
        // Height of a 3:4 frame at full screen width, for example 1080 * 4 / 3 = 1440.
        int adjustedHeight = rawWidth * 4 / 3;
        int screenHeight = DensityUtil.getScreenHeight(activity);
        // The space left below that frame, for example 1920 - 1440 = 480.
        int paddingHeight = screenHeight - adjustedHeight;
        int buttonHeight = DensityUtil.dpToPx(activity, AdConfig.useLargeBanner(activity) ? 90 : 50);
        // If buttonHeight comes to 150 px and the 60 dp adds 180 px, topHeight is 330. That is the
        // least room the bottom area needs.
        int topHeight = buttonHeight + DensityUtil.dpToPx(activity, 60);
        // Despite its name, this is the photo's height at full screen width, for example 1080 * 16
        // / 9 = 1920 for a 9:16 photo.
        int naturalWidth = photoParams.cameraProperties.getRatioY() * rawWidth / photoParams.cameraProperties.getRatioX();
        // With 480 > 330 there is room, so the frame stays 1440 high. A 9:16 photo (1920 > 1440)
        // is narrowed to 9 * 1440 / 16 = 810 wide. A 3:4 photo (1440) fills 1080 x 1440.
        if (paddingHeight > topHeight) {
            if (naturalWidth > adjustedHeight) {
                rawHeight = adjustedHeight;
                rawWidth = photoParams.cameraProperties.getRatioX() * adjustedHeight / photoParams.cameraProperties.getRatioY();
            } else {
                rawHeight = adjustedHeight;
                adjustedHeight = naturalWidth;
            }
        } else {
            // The screen is too short, so the frame takes everything above topHeight. The image is
            // fitted to that height, or to the screen width if the fitted width would be wider
            // than the screen.
            rawHeight = screenHeight - topHeight;
            naturalWidth = photoParams.cameraProperties.getRatioX() * rawHeight / photoParams.cameraProperties.getRatioY();
            if (naturalWidth > rawWidth) {
                adjustedHeight = photoParams.cameraProperties.getRatioY() * rawWidth / photoParams.cameraProperties.getRatioX();
            } else {
                rawWidth = naturalWidth;
                adjustedHeight = rawHeight;
            }
            // The bottom area is reduced to its minimum in this branch.
            paddingHeight = topHeight;
        }
        FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.preview_layout);
        ViewGroup.LayoutParams params1 = frameLayout.getLayoutParams();
        params1.height = rawHeight;
        frameLayout.setLayoutParams(params1);
        ViewGroup.LayoutParams params2 = previewImage.getLayoutParams();
        params2.width = rawWidth;
        params2.height = adjustedHeight;
        previewImage.setLayoutParams(params2);
        ViewGroup.LayoutParams params3 = bottomLayout.getLayoutParams();
        // The bar gets the leftover height minus the ad banner area, for example 480 - 150 = 330.
        params3.height = paddingHeight - buttonHeight;
        bottomLayout.setLayoutParams(params3);
    }

    /**
     * Consumes the back key and returns to the camera preview. Any other key returns false so the
     * caller can handle it.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeCameraActivity();
            return true;
        }
        return false;
    }

    /**
     * saveTask is cancelled only while taskCancelable is still true. exportTask is always
     * cancelled and cleared.
     */
    public void onDetach() {
        super.onDetach();
        BitmapUtil.recycleBitmap(previewBitmap);
        if (this.taskCancelable && saveTask != null) {
            saveTask.cancel(true);
        }
        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_instagram:
                eventLogger.logMessage("Share with instagram");
                AnalyticsLogger.log("Share with instagram");
                AnalyticsTracker.sendEvent(activity, logTag, "Instagram", "");
                shareToInstagram();
                break;
            case R.id.btn_save:
                eventLogger.logMessage("Save file to local");
                AnalyticsLogger.log("Save file to local");
                AnalyticsTracker.sendEvent(activity, logTag, "Save", "");
                saveToLocal();
                break;
            case R.id.btn_share:
                eventLogger.logMessage("Share with other apps");
                AnalyticsLogger.log("Share with other apps");
                AnalyticsTracker.sendEvent(activity, logTag, "Share", "");
                shareToOther();
                break;
            case R.id.btn_cancel:
                closeCameraActivity();
                break;
            case R.id.btn_confirm:
                confirmPhoto();
                break;
        }
    }

    /**
     * The target Uri comes from the calling intent's EXTRA_OUTPUT. If that is missing and the
     * action is the still-image camera action, a timestamped .jpg under DCIM/Camera is used.
     * Otherwise output stays null and is passed to SaveImageTask as null.
     */
    private void confirmPhoto() {
        Uri output = null;
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            output = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        }
        if (output == null) {
            final String action = getActivity().getIntent().getAction();
            if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + "Camera");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String fileName = ImageFileNamer.getInstance().formatFileName(Calendar.getInstance().getTimeInMillis()) + ".jpg";
                output = Uri.fromFile(new File(file, fileName));
            }
        }
        showProgressFor(confirmButton);
        this.exportTask = new SaveImageTask(activity, output, false, photoParams, new CaptureListener() {
            @Override
            public void onSuccess(Uri bitmapUri) {
                hideProgressFor(confirmButton);
                exportTask = null;
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure() {
                hideProgressFor(confirmButton);
                exportTask = null;
                closeCameraActivity();
            }

            @Override
            public void onCancel() {
                hideProgressFor(confirmButton);
                exportTask = null;
            }
        });
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void hideWaterMark() {
        this.waterMark.setVisibility(View.GONE);
    }

    /**
     * A 3:4 photo goes to the Instagram adjust screen with the background blur level set to 2. Any
     * other ratio is shared directly, reusing the stored Uri if there is one, or otherwise saving
     * it first through SaveTask.
     */
    private void shareToInstagram() {
        if (getActivity() != null) {
            if (this.photoParams.cameraProperties.getRatioX() == 3 && this.photoParams.cameraProperties.getRatioY() == 4) {
                this.taskCancelable = false;
                SharedPrefs.setImageBgBlurLevel(activity, 2);
                ((CameraActivity) getActivity()).showInstagramAdjust();
            } else {
                if (this.photoParams.capturedPhotoUri != null) {
                    ShareUtil.shareToApp(getActivity(), "com.instagram.android", this.photoParams.capturedPhotoUri, "image/*");
                    this.needsRefresh = true;
                } else if (this.saveTask == null) {
                    showProgressFor(this.instagramButton);
                    saveTask = new SaveTask(AppContext.getInstance().getContext(), photoParams, false, new CaptureListener() {
                        @Override
                        public void onSuccess(Uri bitmapUri) {
                            // The share happens in the callback once the file exists. Unlike
                            // shareToOther, this path does not set needsRefresh.
                            hideProgressFor(instagramButton);
                            ShareUtil.shareToApp(getActivity(), "com.instagram.android", bitmapUri, "image/*");
                            saveTask = null;
                            AnalyticsTracker.sendEvent(activity, "SaveResult", "Success", "");
                        }

                        @Override
                        public void onFailure() {
                            hideProgressFor(instagramButton);
                            showSaveFailedToast();
                            saveTask = null;
                            AnalyticsTracker.sendEvent(activity, "SaveResult", "Fail", "");
                        }

                        @Override
                        public void onCancel() {
                            hideProgressFor(instagramButton);
                            saveTask = null;
                            AnalyticsTracker.sendEvent(activity, "SaveResult", "Cancel", "");
                        }
                    });
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
    }

    /**
     * If the photo is already stored, its Uri is shared at once. Otherwise it is saved first, and
     * the new Uri is shared once the save succeeds.
     */
    private void shareToOther() {
        if (getActivity() != null) {
            if (this.photoParams.capturedPhotoUri != null) {
                ShareUtil.shareImage(activity, this.photoParams.capturedPhotoUri, "image/*");
                this.needsRefresh = true;
            } else if (this.saveTask == null) {
                showProgressFor(shareButton);
                saveTask = new SaveTask(AppContext.getInstance().getContext(), photoParams, false, new CaptureListener() {
                    @Override
                    public void onSuccess(Uri saveUri) {
                        hideProgressFor(shareButton);
                        ShareUtil.shareImage(activity, saveUri, "image/*");
                        saveTask = null;
                        AnalyticsTracker.sendEvent(activity, "SaveResult", "Success", "");
                        needsRefresh = true;
                    }

                    @Override
                    public void onFailure() {
                        hideProgressFor(shareButton);
                        showSaveFailedToast();
                        saveTask = null;
                        AnalyticsTracker.sendEvent(activity, "SaveResult", "Fail", "");
                    }

                    @Override
                    public void onCancel() {
                        hideProgressFor(shareButton);
                        saveTask = null;
                        AnalyticsTracker.sendEvent(activity, "SaveResult", "Cancel", "");
                    }
                });
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * An already stored photo is not saved again; the user only gets the toast.
     */
    private void saveToLocal() {
        if (getActivity() != null) {
            if (this.photoParams.capturedPhotoUri != null) {
                showSavedToast(this.photoParams.capturedPhotoUri);
                saveButton.setImageResource(R.drawable.ic_confirm);
            } else if (this.saveTask == null) {
                showProgressFor(saveButton);
                saveTask = new SaveTask(AppContext.getInstance().getContext(), photoParams, false, new CaptureListener() {
                    @Override
                    public void onSuccess(Uri bitmapUri) {
                        // saveTask is cleared before the isAdded check, so a later tap can start a
                        // new save even if this result arrives after the fragment has left. The
                        // views are only touched while the fragment is still added.
                        saveTask = null;
                        if (isAdded()) {
                            saveButton.setImageResource(R.drawable.ic_confirm);
                            hideProgressFor(saveButton);
                            showSavedToast(bitmapUri);
                            // Each successful save may trigger the rating prompt straight away,
                            // without waiting for onResume.
                            checkSharePrompt();
                            AnalyticsTracker.sendEvent(activity, "SaveResult", "Success", "");
                        }
                    }

                    @Override
                    public void onFailure() {
                        saveTask = null;
                        if (isAdded()) {
                            hideProgressFor(saveButton);
                            showSaveFailedToast();
                            AnalyticsTracker.sendEvent(activity, "SaveResult", "Fail", "");
                        }
                    }

                    @Override
                    public void onCancel() {
                        saveTask = null;
                        if (isAdded()) {
                            hideProgressFor(saveButton);
                            AnalyticsTracker.sendEvent(activity, "SaveResult", "Cancel", "");
                        }
                    }
                });
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Places the toast at x offset 0, raised above the save button's top edge on screen by half of
     * 25 dp. The failure toast below uses the same position.
     */
    private void showSavedToast(Uri bitmapUri) {
        if (isAdded()) {
            String saveMsg = getString(R.string.saved_text);
            int[] location = new int[2];
            int btnHeight = DensityUtil.dpToPx(activity, 25);
            getView().findViewById(R.id.btn_save).getLocationOnScreen(location);
            ToastUtil.showToastAt(activity, saveMsg, 0, location[1] - btnHeight / 2);
        }
    }

    private void showSaveFailedToast() {
        if (isAdded()) {
            String errorMsg = getString(R.string.save_fail_text);
            int[] location = new int[2];
            int btnHeight = DensityUtil.dpToPx(activity, 25);
            getView().findViewById(R.id.btn_save).getLocationOnScreen(location);
            ToastUtil.showToastAt(activity, errorMsg, 0, location[1] - btnHeight / 2);
        }
    }

    /**
     * Runs the image processing on a new thread to keep it off the main thread. The previous
     * bitmap is recycled before the new one replaces it, and the result is reported back to
     * uiHandler: 1000 for a null result, 1001 otherwise.
     */
    private void renderPreview() {
        showProgressFor(this.previewImage);
        new Thread(new Runnable() {
            public void run() {
                Bitmap processed = new ImageProcessor(activity, photoParams).processImage(true, false);
                BitmapUtil.recycleBitmap(previewBitmap);
                previewBitmap = processed;
                if (previewBitmap == null) {
                    uiHandler.sendEmptyMessage(1000);
                } else {
                    uiHandler.sendEmptyMessage(1001);
                }
            }
        }).start();
    }

    /**
     * Returns false when prompts are disabled, when the app was already rated, or when the share
     * count is 9 or more. Otherwise it returns true, and the rating dialog opens only at exactly 4
     * or 8. So 4 shows the dialog and returns true, 5 returns true with no dialog, and 9 returns
     * false. The callers shown here ignore the return value.
     */
    private boolean checkSharePrompt() {
        boolean isTipNeeded = true;
        if (!sessionTracker.isPromptDisabled()) {
            int shareTimes = SharedPrefs.getShareTimes(activity);
            Log.d(logTag, "Shared times:" + shareTimes);
            if (shareTimes >= 9 || SharedPrefs.isRated(activity)) {
                isTipNeeded = false;
            } else {
                if (shareTimes == 4 || shareTimes == 8) {
                    showRatingDialog();
                }
            }
        } else {
            isTipNeeded = false;
        }
        return isTipNeeded;
    }

    private void showRatingDialog() {
        if (isAdded()) {
            RateDialog rateDialog = new RateDialog(getActivity(), sessionTracker);
            rateDialog.show();
        }
    }

    /**
     * Reacts only when request 1 comes back cancelled on a device with runtime permissions and
     * Instagram has not been granted READ_EXTERNAL_STORAGE. In that case it explains why and
     * offers to open Instagram's settings.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED && PermissionUtil.isRuntimePermissionSupported() &&
                activity.getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE",
                "com.instagram.android")
                != PackageManager.PERMISSION_GRANTED) {
            AnalyticsTracker.sendEvent(activity, "NeedPermission", "Instagram", "Storage");
            showPermissionDialog();
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getText(R.string.instagram_permission_tip));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system app-details screen for Instagram. Any failure to start it is
                // caught and printed, so the dialog cannot crash the fragment.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", "com.instagram.android", null));
                    startActivity(intent);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        trackDialog(builder.create());
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. That lets the render thread's results touch the views. Code 1000 means
     * processing returned null, 1001 means the bitmap is ready, and 1002 starts rendering again.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    hideProgressFor(previewImage);
                    ToastUtil.show(activity, R.string.error_text);
                    closeCameraActivity();
                    break;
                case 1001:
                    hideProgressFor(previewImage);
                    long startDraw = System.currentTimeMillis();
                    previewImage.setImageBitmap(previewBitmap);
                    Log.d(logTag, "ImageView show used:" + (System.currentTimeMillis() - startDraw));
                    // The watermark is hidden only once the processed bitmap is shown, and the
                    // buttons slide in after that.
                    hideWaterMark();
                    showBottomLayout();
                    break;
                case 1002:
                    renderPreview();
                    break;
            }
        }
    };

    /**
     * Must be called before onActivityCreated, since initViews and adjustPreviewSize read these
     * parameters. The object is kept as given, not copied.
     */
    public void setPhotoParams(PhotoState photoParams) {
        this.photoParams = photoParams;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }
}

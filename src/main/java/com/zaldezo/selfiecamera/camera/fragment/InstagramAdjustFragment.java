/*
 * Lets the user frame a loaded photo on a square or 4:5 canvas with a blurred, white or black
 * background and a fit or full scale mode, then exports it and hands the result to another app.
 * onActivityCreated restores saved modes, then setupPreview sizes the preview container and
 * creates the editable ImageItem, whose photo loads on a worker thread and is finished on the UI
 * thread; bindViews then wires the buttons. While exportTask is set, every button is ignored. The
 * item's visible flag doubles as a "changed since last export" mark: each toggle sets it true, a
 * successful export sets it false, and confirm reuses shareUri while it stays false.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zaldezo.apps.AnalyticsLogger;
import com.zaldezo.apps.DensityUtil;
import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.apps.RateDialog;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.camera.CaptureListener;
import com.zaldezo.selfiecamera.common.BaseFragment;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.save.InstagramSaveTask;
import com.zaldezo.selfiecamera.ui.BaseItem;
import com.zaldezo.selfiecamera.ui.EmojiItem;
import com.zaldezo.selfiecamera.ui.ImageItem;
import com.zaldezo.selfiecamera.ui.ItemEditorView;
import com.zaldezo.selfiecamera.ui.ItemHolder;
import com.zaldezo.selfiecamera.util.AppContext;
import com.zaldezo.selfiecamera.util.PermissionUtil;
import com.zaldezo.selfiecamera.util.ShareUtil;

public class InstagramAdjustFragment extends BaseFragment implements View.OnClickListener {
    private PhotoState sourceImage;
    private ItemEditorView editPreview;
    private ImageView bgModeButton;
    private ImageView fitModeButton;
    private ImageView ratioButton;
    private ImageView watermarkView;
    private FrameLayout previewContainer;
    private ImageView confirmButton;

    /**
     * Background mode codes kept in bgMode; toggleBackground cycles them blur, white, black, then
     * back to blur.
     */
    private final int bgBlur = 0;
    private final int bgWhite = 1;
    private final int bgBlack = 2;

    /**
     * The canvas ratio starts at 1:1; toggleRatio only switches between 1:1 and 4:5.
     */
    private int ratioX = 1;
    private int ratioY = 1;
    private int bgMode = bgBlur;
    /**
     * Scale mode handed to imageEditor.setScaleMode; 1 shows the fit icon, 2 the full icon.
     */
    private int fitMode = 1;

    /**
     * Both are filled by setupPreview from the screen size; applyRatio reuses them, so it only
     * works after setupPreview has run.
     */
    private int previewWidth = 0;
    private int maxPreviewHeight = 0;

    private ImageItem imageEditor;

    /**
     * Non-null while an export runs; each export callback and onDetach set it back to null.
     */
    private InstagramSaveTask exportTask = null;
    /**
     * Uri of the last successful export, kept and saved in state so an unchanged picture can be
     * shared again without exporting.
     */
    private Uri shareUri = null;

    private ProgressBar progressBar;
    private ErrorLogger analytics;
    /**
     * Kept so the background load can restore the item's visible flag once loading ends.
     */
    private Bundle savedState;

    public InstagramAdjustFragment() {
        this.analytics = new ErrorLogger(AppContext.getInstance().getContext());
    }

    /**
     * Creates one indeterminate spinner on first use and reuses it for later showProgress calls.
     */
    private ProgressBar createProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(true);
        }
        return progressBar;
    }

    /**
     * Puts the spinner centred in the view's parent (which must accept FrameLayout params) and
     * hides the view with GONE, so the spinner takes its place.
     */
    private void showProgress(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
        parent.addView(createProgressBar(), params);
        view.setVisibility(View.GONE);
    }

    /**
     * Removes the spinner from whatever parent it was added to and shows the view again;
     * showProgress must have run first.
     */
    private void hideProgress(View view) {
        ViewGroup parent = ((ViewGroup) progressBar.getParent());
        parent.removeView(progressBar);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Handle an Android keydown event.
     *
     * @param code
     *            keyCode The code for the physical key that was pressed
     * @param event
     *            The KeyEvent object containing full information about the event.
     * @return True if the press was handled, false otherwise.
     */
    public boolean handleKeyDown(int code, KeyEvent event) {
        // Only the back key is handled: it returns to the camera preview and reports true; every
        // other key returns false.
        boolean result = false;
        switch (code) {
            case android.view.KeyEvent.KEYCODE_BACK:
                finishCamera();
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_instagram_adjust;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is restored before setupPreview and bindViews so the container size and the icons
        // use the saved ratio and modes.
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            restoreState(savedInstanceState);
        }
        setupPreview();
        bindViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are written before super so they travel in the same Bundle.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private void saveState(Bundle state) {
        if (state != null) {
            state.putInt("RatioX", ratioX);
            state.putInt("RatioY", ratioY);
            state.putInt("BackgroundMode", bgMode);
            state.putInt("FitMode", fitMode);
            state.putParcelable("SaveUri", shareUri);

            // A saved false means the last export is still current; restored after the load
            // completes in startPreviewLoad.
            state.putBoolean("ImageItemChange", imageEditor.isVisible());
        }
    }

    private void restoreState(Bundle state) {
        if (state != null) {
            ratioX = state.getInt("RatioX");
            ratioY = state.getInt("RatioY");
            bgMode = state.getInt("BackgroundMode");
            fitMode = state.getInt("FitMode");
            shareUri = state.getParcelable("SaveUri");

            Log.d("InstagramAdjust", "restore savedInstance");
        }
    }

    private void bindViews() {
        bgModeButton = (ImageView) getView().findViewById(R.id.btn_bg_mode);
        fitModeButton = (ImageView) getView().findViewById(R.id.btn_fit_mode);
        ratioButton = (ImageView) getView().findViewById(R.id.btn_ratio_mode);
        // SRC_IN keeps the icon's shape and paints it white.
        ratioButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        bgModeButton.setOnClickListener(this);
        fitModeButton.setOnClickListener(this);
        ratioButton.setOnClickListener(this);
        ((ImageView) getView().findViewById(R.id.btn_cancel)).setOnClickListener(this);
        confirmButton = (ImageView) getView().findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        watermarkView = (ImageView) getView().findViewById(R.id.water_mark);
        hideWatermark();

        // Icons are drawn from the current (possibly restored) modes.
        updateBgTint();
        updateFitIcon();
        updateRatioIcon();
    }

    private void setupPreview() {
        // Example: a 1080x1920 screen with 166dp at density 3 (498 px) gives maxPreviewHeight
        // 1422; 1:1 gives 1080x1080, 4:5 gives 1080x1350, both fitting.
        previewWidth = DensityUtil.getScreenWidth(activity);
        maxPreviewHeight = DensityUtil.getScreenHeight(activity) - DensityUtil.dpToPx(activity, 166.0F);

        int realWidth = previewWidth;
        // Multiplying before dividing keeps integer precision. With maxPreviewHeight 1102, 4:5
        // gives height 1350, which is too tall, so height becomes 1102 and width 1102*4/5 = 881.
        int realHeight = realWidth * ratioY / ratioX;
        if (realHeight > maxPreviewHeight) {
            realHeight = maxPreviewHeight;
            realWidth = realHeight * ratioX / ratioY;
        }

        previewContainer = (FrameLayout) getView().findViewById(R.id.preview_view);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        layoutParams.width = realWidth;
        layoutParams.height = realHeight;
        layoutParams.gravity = android.view.Gravity.CENTER;
        previewContainer.setLayoutParams(layoutParams);

        // The editor view and the item are created only once; later calls reuse them and only
        // resize the container.
        if (editPreview == null) {
            editPreview = new ItemEditorView(activity);
            editPreview.setItemViewActionChangedListener(createEditListener());
            editPreview.loadHandleIcons();
            editPreview.setId(R.id.image_edit_preview);
        }

        if (imageEditor == null) {
            imageEditor = new ImageItem();
            imageEditor.setContext(AppContext.getInstance().getContext());
            // The item gets the width as preview size and the height as item size, the same pair
            // applyRatio updates.
            imageEditor.setPreviewSize(realWidth);
            imageEditor.setItemSize(realHeight);
            // Registered in the shared ItemHolder, which onDetach clears.
            ItemHolder.getInstance().addItem(imageEditor);
            // The photo load starts only when the item is first created.
            startPreviewLoad();
        }

        // Looks the view up by id so it is never added to the container twice.
        if (previewContainer.findViewById(R.id.image_edit_preview) == null) {
            previewContainer.addView(editPreview);
        }

        // The max scale is set only when a positive bitmap size is known. For example, a 1080x1080
        // container and a 720-pixel short side give 1.5.
        float minimumSize = Math.min(imageEditor.getBitmapWidth(), imageEditor.getBitmapHeight());
        if (minimumSize > 0) {
            float maxScale = Math.min(realWidth, realHeight) / minimumSize;
            editPreview.setMaxScale(maxScale);
        }

        editPreview.invalidate();
    }

    /**
     * Every callback is empty; the view needs a listener, but taps, presses and handle clicks
     * cause no action here.
     */
    private ItemEditorView.ItemViewActionListener createEditListener() {
        return new ItemEditorView.ItemViewActionListener() {
            @Override
            public void onItemSelectionChanged(View view, BaseItem oldItem, BaseItem newItem) {
            }

            @Override
            public void onItemDoubleTap(View view, BaseItem oldItem, BaseItem newItem) {
            }

            @Override
            public void onItemLongPress(View view, BaseItem item) {
            }

            @Override
            public void onEditClick(View view, BaseItem item) {
            }

            @Override
            public void onDeleteClick(View view, BaseItem item) {
            }

            @Override
            public void onBlankTap(View view, BaseItem item) {
            }
        };
    }

    /**
     * Loads sourceImage off the UI thread, then posts the result back with runOnUiThread. If the
     * fragment has no activity by then, nothing further happens; a failed load returns to the
     * camera preview.
     */
    private void startPreviewLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isLoaded = imageEditor.loadItem(sourceImage);

                if (getActivity() != null) {
                    if (isLoaded) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Background and scale mode are applied before the view is
                                // unfrozen, and the saved visible flag is restored last so the
                                // refresh does not overwrite it.
                                applyBackground();
                                refreshPreview();
                                editPreview.setFreezed(false);
                                if (savedState != null) {
                                    imageEditor.setVisible(savedState.getBoolean("ImageItemChange"));
                                }
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishCamera();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The cancel button is ignored too while an export runs.
        if (exportTask != null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_bg_mode:
                analytics.logMessage("Toggle background mode");
                AnalyticsLogger.log("Toggle background mode");
                toggleBackground();
                break;
            case R.id.btn_fit_mode:
                analytics.logMessage("Toggle fit mode");
                AnalyticsLogger.log("Toggle fit mode");
                toggleFitMode();
                break;
            case R.id.btn_ratio_mode:
                analytics.logMessage("Switch ratio");
                AnalyticsLogger.log("Switch ratio");
                toggleRatio();
                break;
            case R.id.btn_cancel:
                analytics.logMessage("Cancel instagram share");
                AnalyticsLogger.log("Cancel instagram share");
                cancelShare();
                break;
            case R.id.btn_confirm:
                analytics.logMessage("Save and share with instagram");
                AnalyticsLogger.log("Save and share with instagram");
                shareToInstagram();
                break;
            default:
                break;
        }
    }

    private void shareToInstagram() {
        // Reuse path: the item is invisible only after a successful export with no toggle since,
        // so the stored Uri is shared again without exporting.
        if (!imageEditor.isVisible() && shareUri != null) {
            ShareUtil.shareToApp(getActivity(), "com.instagram.android", shareUri, "image/*");
        } else {
            if (exportTask != null) {
                return;
            }

            // The spinner replaces the confirm button until one of the callbacks below runs.
            showProgress(confirmButton);

            Log.d("Instagram", "start export image for share");
            exportTask = new InstagramSaveTask(AppContext.getInstance().getContext(), ratioX, ratioY, sourceImage,
                    new CaptureListener() {
                        @Override
                        public void onSuccess(Uri uri) {
                            hideProgress(confirmButton);
                            // Clearing the flag marks this export as current; any later toggle
                            // sets it true again and forces a new export.
                            imageEditor.setVisible(false);
                            shareUri = uri;
                            exportTask = null;
                            analytics.logMessage("Share to instagram");
                            AnalyticsLogger.log("Share to instagram");
                            ShareUtil.shareToApp(getActivity(), "com.instagram.android", uri, "image/*");
                            AnalyticsTracker.sendEvent(activity, "InstagramSaveResult", "Success", "");
                        }

                        @Override
                        public void onFailure() {
                            hideProgress(confirmButton);
                            exportTask = null;
                            AnalyticsTracker.sendEvent(activity, "InstagramSaveResult", "Fail", "");
                        }

                        @Override
                        public void onCancel() {
                            hideProgress(confirmButton);
                            exportTask = null;
                            AnalyticsTracker.sendEvent(activity, "InstagramSaveResult", "Cancel", "");
                        }
                    });

            // The thread pool executor runs the task without waiting behind other AsyncTasks on
            // the default serial executor.
            exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The negative button only closes the dialog. The positive button opens the system app-details
     * settings for the target package, and any Throwable from that is printed and dropped.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(getText(R.string.instagram_permission_tip));
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", "com.instagram.android", null));
                    startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        trackDialog(alert.create());
    }

    private void finishCamera() {
        // Does nothing once the fragment is detached; the cast requires the host to be
        // CameraActivity.
        if (getActivity() != null && isAdded()) {
            CameraActivity activity = (CameraActivity) getActivity();
            activity.showCameraPreview();
        }
    }

    private void cancelShare() {
        finishCamera();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared item list and emoji cache and cancels a running export with
        // interruption, so its callbacks reset no fields afterwards through this path.
        ItemHolder.getInstance().clearItems();
        EmojiItem.clearCache();
        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }
    }

    private void toggleFitMode() {
        // Decides from the item's current scale mode, not the fitMode field: 1 becomes 2, and any
        // other value becomes 1.
        if (imageEditor.getScaleMode() == 1) {
            analytics.logMessage("fit mode:Full");
            AnalyticsLogger.log("fit mode:Full");
            fitMode = 2;
        } else {
            analytics.logMessage("fit mode:Fit");
            AnalyticsLogger.log("fit mode:Fit");
            fitMode = 1;
        }
        // Marks the picture as changed so the next confirm exports again.
        imageEditor.setVisible(true);

        updateFitIcon();
        refreshPreview();
    }

    private void refreshPreview() {
        // The scale mode must be set before reposition so the layout uses it; invalidate then
        // redraws.
        imageEditor.setScaleMode(fitMode);
        commitEdit();
        editPreview.invalidate();
    }

    private void updateFitIcon() {
        if (fitMode == 1) {
            fitModeButton.setImageResource(R.drawable.ic_fit);
        } else {
            fitModeButton.setImageResource(R.drawable.ic_full);
        }
    }

    private void commitEdit() {
        imageEditor.reposition();
    }

    private void toggleBackground() {
        switch (bgMode) {
            case bgBlur:
                analytics.logMessage("background mode:white");
                AnalyticsLogger.log("background mode:white");
                bgMode = bgWhite;
                break;
            case bgWhite:
                analytics.logMessage("background mode:black");
                AnalyticsLogger.log("background mode:black");
                bgMode = bgBlack;
                break;
            case bgBlack:
                analytics.logMessage("background mode:blur");
                AnalyticsLogger.log("background mode:blur");
                bgMode = bgBlur;
                break;
        }
        imageEditor.setVisible(true);
        updateBgTint();
        applyBackground();
    }

    /**
     * The blur mode uses filter type 2, while white and black use filter -1 with a solid layer
     * colour. The chosen filter type is saved to shared preferences.
     */
    private void applyBackground() {
        Log.d("InstagramAdjust", "use background" + bgMode);

        switch (bgMode) {
            case bgBlur:
                imageEditor.setFilterType(2);
                break;
            case bgWhite:
                imageEditor.setFilterType(-1);
                imageEditor.setLayer(Color.WHITE);
                break;
            case bgBlack:
                imageEditor.setFilterType(-1);
                imageEditor.setLayer(Color.BLACK);
                break;
        }
        // Stores the type just set on the item: 2 for blur, -1 for white or black.
        SharedPrefs.setImageBgBlurLevel(activity, imageEditor.getFilterType());
        editPreview.invalidate();
    }

    private void updateBgTint() {
        // Blur shows the plain icon; white and black tint it in their own colour.
        switch (bgMode) {
            case bgBlur:
                bgModeButton.clearColorFilter();
                break;
            case bgWhite:
                bgModeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                break;
            case bgBlack:
                bgModeButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void toggleRatio() {
        // Any ratio other than 1:1 goes back to 1:1, so a restored unusual ratio also resets to
        // 1:1.
        if (ratioX == 1 && ratioY == 1) {
            ratioX = 4;
            ratioY = 5;
        } else {
            ratioX = 1;
            ratioY = 1;
        }
        analytics.logMessage("Use ratio " + ratioX + ":" + ratioY);
        AnalyticsLogger.log("Use ratio " + ratioX + ":" + ratioY);

        imageEditor.setVisible(true);
        updateRatioIcon();
        applyRatio();
    }

    private void applyRatio() {
        // Same sizing rule as setupPreview, for example 4:5 on a 1080-wide screen with 1422 px of
        // room gives 1080x1350.
        int realWidth = previewWidth;
        int realHeight = realWidth * ratioY / ratioX;
        if (realHeight > maxPreviewHeight) {
            realHeight = maxPreviewHeight;
            realWidth = realHeight * ratioX / ratioY;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        layoutParams.width = realWidth;
        layoutParams.height = realHeight;
        previewContainer.setLayoutParams(layoutParams);
        // The item is resized with the container so reposition fits the photo into the new canvas.
        imageEditor.setPreviewSize(realWidth);
        imageEditor.setItemSize(realHeight);

        commitEdit();
        editPreview.invalidate();
    }

    private void updateRatioIcon() {
        if (ratioX == 1 && ratioY == 1) {
            ratioButton.setImageResource(R.drawable.ic_ratio11);
        } else {
            ratioButton.setImageResource(R.drawable.ic_ratio45);
        }
    }

    private void hideWatermark() {
        watermarkView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. On cancel, with runtime permissions, the target package
        // is checked for storage read access: without it the permission dialog shows and the
        // fragment stays; otherwise, as on RESULT_OK, the reminder check runs and the camera
        // preview returns. Other result codes do nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (PermissionUtil.isRuntimePermissionSupported()) {
                    PackageManager pm = activity.getPackageManager();
                    boolean hasPermission = (pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                            "com.instagram.android") == PackageManager.PERMISSION_GRANTED);
                    if (!hasPermission) {
                        AnalyticsTracker.sendEvent(activity, "NeedPermission", "Instagram", "Storage");
                        showPermissionDialog();
                    } else {
                        shouldShowShareReminder();
                        finishCamera();
                    }
                } else {
                    shouldShowShareReminder();
                    finishCamera();
                }
            } else if (resultCode == Activity.RESULT_OK) {
                shouldShowShareReminder();
                finishCamera();
            }
        }
    }

    private boolean shouldShowShareReminder() {
        // Returns false when prompts are disabled, the app is rated, or 9 or more shares are
        // recorded. The dialog shows only at counts 4 and 8; other counts below 9 return true
        // without a dialog, so count 5 gives true with nothing shown.
        if (sessionTracker.isPromptDisabled()) {
            return false;
        }

        int sharedTimes = SharedPrefs.getShareTimes(activity);
        Log.d("InstagramAdjust", "Shared times:" + sharedTimes);

        if (sharedTimes >= 9 || SharedPrefs.isRated(activity)) {
            return false;
        }

        if (sharedTimes == 4 || sharedTimes == 8) {
            showShareReminder();
        }

        return true;
    }

    private void showShareReminder() {
        // The dialog is built only while attached, since it needs the host activity.
        if (isAdded()) {
            RateDialog dialog = new RateDialog(getActivity(), sessionTracker);
            dialog.show();
        }
    }

    /**
     * Must be set before the preview load starts, because the worker thread reads this field when
     * it runs.
     */
    public void setSourceImage(PhotoState sourceImage) {
        this.sourceImage = sourceImage;
    }
}

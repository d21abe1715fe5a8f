/*
 * Tests the photo preview shown after a shot: its image, Save, Share, the Instagram button for a
 * 1:1 photo, and the rating dialog tied to a stored share count. The public static helpers
 * openCamera, capture, shown and back are also called from InstagramAdjustFragmentTest, so they
 * take the activity as an argument. The private ones read the activity field, which each test sets
 * first. Fragments are found by tag, and every wait goes through AppLauncher.idleUntil with a
 * condition on views, started intents, dialogs or toasts.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewFragmentTest {

    /**
     * Set first in each test; click, waitForStartedActivity and saveAndGetNewRateDialog read it.
     */
    private CameraActivity activity;

    /** Starts the app (the launcher when action is null) and waits for the camera screen. */
    public static CameraActivity openCamera(String action) throws Exception {
        // Device setup comes before the launch; action is handed unchanged to AppLauncher.launch.
        AppLauncher.setUpDevice();
        CameraActivity activity = (CameraActivity) AppLauncher.launch(action);
        // The exposure tip view marks the camera screen as built; one more second of looper time
        // then runs its delayed tasks.
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Presses the shutter and waits until the photo preview shows the photo and its buttons. */
    public static void capture(CameraActivity activity) throws Exception {
        activity.findViewById(R.id.btn_shutter).performClick();
        // Requires both the fragment tagged PhotoPreview and a visible bottom_layout, then
        // advances 500 ms more, so the preview's buttons can be pressed on return.
        AppLauncher.idleUntil(() -> shown(activity, "PhotoPreview")
                && activity.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static boolean shown(CameraActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but hidden or detached counts as not shown.
        return fragment != null && fragment.isVisible();
    }

    public static void back(CameraActivity activity) throws Exception {
        // Sends only the key-down event, straight to the activity's onKeyDown.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppLauncher.idleUntil(() -> shown(activity, "CameraPreview"));
        // Once the camera screen is back, keeps idling until a real second of wall-clock time has
        // passed, then advances the main looper's clock by a further second.
        long until = System.currentTimeMillis() + 1000;
        AppLauncher.idleUntil(() -> System.currentTimeMillis() > until);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle() runs only tasks already due and does not move the clock, unlike the 100 ms step
        // in InstagramAdjustFragmentTest.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForStartedActivity() throws Exception {
        // Peeks first so nothing is consumed until an intent exists; getNextStartedActivity then
        // removes it, so each call returns the next new intent.
        AppLauncher.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Dialog waitForNewDialog(Dialog previous) throws Exception {
        // Dialogs are compared by reference: null waits for any dialog, and passing the last one
        // waits for a different dialog object, not the same one shown again.
        AppLauncher.idleUntil(() -> ShadowDialog.getLatestDialog() != previous);
        return ShadowDialog.getLatestDialog();
    }

    private static File cameraFolder() {
        // DCIM/Camera in public external storage, where saved photos are expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    @Test
    public void previewShowsTheProcessedPhotoSlidesInButtonsAndBackReturnsToCamera() throws Exception {
        activity = openCamera(null);
        capture(activity);
        // The bitmap held by the preview ImageView, not the file on disk.
        Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable()).getBitmap();
        // Decoded at the cache sample size and cropped to the 3:4 ratio of the camera screen.
        assertTrue(photo.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
        // Height/width must be within 0.02 of 4/3, for example 1080 x 1440.
        assertEquals(4.0 / 3, (double) photo.getHeight() / photo.getWidth(), 0.02);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.bottom_layout).getTranslationX(), 0f);
        assertEquals(View.GONE, activity.findViewById(R.id.water_mark).getVisibility());
        // In this preview both the watermark and the confirm button's parent are gone.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.btn_confirm).getParent()).getVisibility());

        back(activity);
        assertTrue(shown(activity, "CameraPreview"));
        // Back must return to the camera screen without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedSaveShowsTheFailureToast() throws Exception {
        activity = openCamera(null);
        capture(activity);
        // A file where the DCIM/Camera folder belongs makes the write fail.
        cameraFolder().getParentFile().mkdirs();
        // createNewFile returns true only if nothing existed at that path, so the test also proves
        // the folder was not created earlier.
        assertTrue(cameraFolder().createNewFile());
        click(R.id.btn_save);
        AppLauncher.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.save_fail_text), ShadowToast.getTextOfLatestToast());
        // After the failure toast, Save is still visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void shareSavesFirstThenSendsAChooserWithTheImageUri() throws Exception {
        activity = openCamera(null);
        capture(activity);
        click(R.id.btn_share);
        Intent chooser = waitForStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A non-empty file behind the shared URI shows that Share saved the photo before sending
        // it.
        assertTrue(new File(uri.getPath()).length() > 0);
        assertEquals(cameraFolder(), new File(uri.getPath()).getParentFile());

        // Shared again: the saved photo is sent, no second file is written.
        click(R.id.btn_share);
        Intent again = waitForStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, again.getParcelableExtra(Intent.EXTRA_STREAM));
        // The second chooser carries the same URI, and the folder still holds one file.
        assertEquals(1, cameraFolder().list().length);
    }

    @Test
    public void instagramForA1To1PhotoOffersTheStoreOrOtherAppsThenSendsToInstagram() throws Exception {
        activity = openCamera(null);
        // Pressed before the shot, giving the 1:1 photo the test name refers to.
        activity.findViewById(R.id.btn_ratio).performClick();
        capture(activity);

        // With no Instagram package installed, the button opens a dialog instead of sending.
        click(R.id.btn_instagram);
        Dialog dialog = waitForNewDialog(null);
        dialog.findViewById(R.id.btn_download_app).performClick();
        // The store intent is read at once, without a wait; its data carries the package name as
        // the id query parameter.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.instagram.android", store.getData().getQueryParameter("id"));
        assertFalse(dialog.isShowing());

        click(R.id.btn_instagram);
        // Requires a dialog object other than the first, so the second press must create a fresh
        // dialog.
        dialog = waitForNewDialog(dialog);
        dialog.findViewById(R.id.btn_share_with_other_app).performClick();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, other.getAction());
        assertNull(other.getPackage());
        assertEquals("image/*", other.getType());
        Uri uri = other.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(uri.getPath()).exists());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        // Once the package is installed the same button sends directly, with no dialog, and reuses
        // the URI of the photo already saved.
        click(R.id.btn_instagram);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rateDialogShowsAtTheFourthAndEighthShareAndNeverAfterRate() throws Exception {
        activity = openCamera(null);
        // A stored count of 3 makes the next save the fourth recorded share, which must bring the
        // rating dialog; the save after it, the fifth, must not.
        SharedPrefs.putInt(activity, "ShareTimes", 3);
        assertNotNull(saveAndGetNewRateDialog());
        back(activity);
        assertNull(saveAndGetNewRateDialog());

        back(activity);
        SharedPrefs.putInt(activity, "ShareTimes", 7);
        AlertDialog rate = saveAndGetNewRateDialog();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getData().toString());

        back(activity);
        // After rating, even a fourth share shows no dialog.
        SharedPrefs.putInt(activity, "ShareTimes", 3);
        assertNull(saveAndGetNewRateDialog());
    }

    /** Captures, saves (a recorded share) and returns the rating dialog shown since, or null. */
    private AlertDialog saveAndGetNewRateDialog() throws Exception {
        capture(activity);
        // The latest dialog and the toast count are taken before saving, so only a dialog created
        // during this save is returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        click(R.id.btn_save);
        // The toast marks the save as finished; any rating dialog is expected to exist by then.
        AppLauncher.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }
}

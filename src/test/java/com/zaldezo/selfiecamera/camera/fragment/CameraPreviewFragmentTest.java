/*
 * Drives the camera screen through CameraActivity as a user would. AppLauncher launches the
 * activity, and the helpers click buttons, send touch events to the camera surface and run the
 * main looper. The assertions read back views, toasts, cached files and CameraManager's camera id.
 * Camera work also runs off the main thread, so the waits mix looper idling with real time:
 * awaitCamera waits for a usable camera, AppLauncher.idleUntil for a condition, and settle covers
 * the case where nothing should happen. Several tests change shadow camera parameters or
 * SharedPrefs before opening the screen, so the activity starts from them.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldezo.apps.FileUtils;
import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.camera.CameraManager;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The camera screen's jobs, driven through CameraActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewFragmentTest {

    private CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        AppLauncher.setUpDevice();
    }

    /**
     * Launches with the given intent action, null for the plain camera, and returns only when the
     * camera can shoot.
     */
    private void open(String action) throws Exception {
        activity = (CameraActivity) AppLauncher.launch(action);
        awaitCamera();
    }

    /** Waits until the camera is idle (the first-run tip shows) and capture is enabled (1 s later). */
    private void awaitCamera() throws InterruptedException {
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        idleFor(1000);
    }

    /**
     * Advances the main looper's clock by the given time, running what falls due; it does not wait
     * for background threads.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets 5 s of main-looper time and 1 s of background work pass. */
    private void settle() throws InterruptedException {
        // Interleaving the two lets anything a background thread posts during a sleep run on the
        // next looper step, instead of only after the loop.
        for (int i = 0; i < 50; i++) {
            idleFor(100);
            Thread.sleep(20);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs what the click posted, so the assertions that follow see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean photoShown() {
        ImageView preview = activity.findViewById(R.id.photo_preview);
        // True only once the preview view exists and holds a bitmap; before that the view may be
        // missing or hold another drawable.
        return preview != null && preview.getDrawable() instanceof BitmapDrawable;
    }

    private int drawableRes(int id) {
        // Icons are compared by the resource id their drawable was created from, read through the
        // Robolectric shadow.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y) in the surface's own coordinates, with its down time
        // and event time both set to now.
        activity.findViewById(R.id.camera_surfaceView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutterSavesANamedSnapshotIntoTheCacheAndOpensThePhotoPreview() throws Exception {
        open(null);
        // A plain start uses camera id 1.
        assertEquals(1, CameraManager.getInstance().getCurrentCameraId());
        click(R.id.btn_shutter);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
        // The shot is the only file in the app's image directory, named IMG_, eight digits, an
        // underscore and six digits, optionally followed by an underscore and more digits.
        File[] cached = FileUtils.getImageDirectory(activity).listFiles();
        assertEquals(1, cached.length);
        assertTrue(cached[0].getName(), cached[0].getName().matches("IMG_\\d{8}_\\d{6}(_\\d+)?"));
        assertTrue(cached[0].length() > 0);
    }

    /** NATIVE graphics decodes as a phone does: LEGACY mode invents a bitmap for the empty file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void highResolutionTakesARealPictureWhoseEmptyJpegEndsInTheErrorToastAndTheCameraAgain() throws Exception {
        // With HighResolution on, the shutter takes a real picture. The default shadow camera's
        // JPEG is empty, so decoding it fails.
        SharedPrefs.putBoolean(RuntimeEnvironment.getApplication(), "HighResolution", true);
        open(null);
        click(R.id.btn_shutter);
        String error = activity.getString(R.string.error_text);
        // The error toast comes from background work, so the looper is run until it appears.
        AppLauncher.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // After the failure the camera is usable again, and with HighResolution off the shot
        // succeeds.
        awaitCamera();
        SharedPrefs.putBoolean(activity, "HighResolution", false);
        click(R.id.btn_shutter);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
    }

    @Test
    public void aSnapshotThatCannotBeReadRestartsTheCameraForTheNextShot() throws Exception {
        open(null);
        View surface = activity.findViewById(R.id.camera_surfaceView);
        // A zero-size layout leaves the surface with nothing to capture, so the first snapshot
        // cannot be read.
        surface.layout(0, 0, 0, 0);
        click(R.id.btn_shutter);
        // settle gives the failed shot its full time; no photo preview may appear.
        settle();
        assertTrue(!photoShown());
        // A new layout request undoes the zero size once the looper runs, before the camera is
        // awaited.
        surface.requestLayout();
        awaitCamera();
        click(R.id.btn_shutter);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
    }

    @Test
    public void aPhotoThatCannotBeWrittenEndsInTheErrorToastAndTheCameraAgain() throws Exception {
        open(null);
        File images = FileUtils.getImageDirectory(activity);
        // delete() succeeds only because the directory is still empty. A plain file of the same
        // name then stands in its place, so writing the photo fails.
        assertTrue(images.delete() && images.createNewFile());
        click(R.id.btn_shutter);
        String error = activity.getString(R.string.error_text);
        AppLauncher.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Removing the blocking file lets the next shot succeed.
        assertTrue(images.delete());
        awaitCamera();
        click(R.id.btn_shutter);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
    }

    @Test
    public void withNoFittingPreviewSizeTheCameraErrorShows() throws Exception {
        // With 300x300 as the only preview size, no size fits, and opening the camera ends in the
        // camera_open_fail toast.
        Camera.open(1).getParameters().set("preview-size-values", "300x300");
        activity = (CameraActivity) AppLauncher.launch(null);
        String error = activity.getString(R.string.camera_open_fail);
        AppLauncher.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausingWhileThePreviewSetUpIsQueuedReleasesTheCameraAndResumeReopensIt() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent(Intent.ACTION_MAIN));
        // Holding CameraManager keeps the camera thread from opening the camera while the screen starts.
        synchronized (CameraManager.getInstance()) {
            controller.setup();
        }
        // The camera thread opens the camera, queues the preview set-up and waits for it.
        Thread.sleep(500);
        // Interrupts a pause that waits for a camera thread which cannot stop.
        Thread test = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                test.interrupt();
            } catch (InterruptedException stopped) {
            }
        });
        watchdog.start();
        controller.pause();
        // The watchdog is stopped right after pause returns, so it cannot interrupt later steps of
        // the test.
        watchdog.interrupt();
        // -1 means no camera is held: pause released it although the queued preview set-up never
        // ran.
        assertEquals(-1, CameraManager.getInstance().getCurrentCameraId());
        // Resume must reopen the camera, and a shot must work again.
        activity = controller.resume().get();
        awaitCamera();
        click(R.id.btn_shutter);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
    }

    @Test
    public void countDownButtonCyclesOffTwoFiveSeconds() throws Exception {
        open(null);
        TextView message = activity.findViewById(R.id.remaining_seconds);
        // Each click moves one step, off to 2 s, then 5 s, then off again, and the icon and the
        // remaining_seconds text change together.
        int[] icons = {R.drawable.icon_timer2, R.drawable.icon_timer5, R.drawable.icon_timer};
        String[] texts = {"2", "5", activity.getString(R.string.off)};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_count_down_time);
            assertEquals(icons[i], drawableRes(R.id.btn_count_down_time));
            assertEquals(texts[i], message.getText().toString());
        }
    }

    @Test
    public void volumeKeyWithTwoSecondCountDownCapturesAfterTheCount() throws Exception {
        open(null);
        click(R.id.btn_count_down_time);
        idleFor(600);
        // The volume-up key acts as the shutter.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // At 1.5 s into a 2 s count, the count-down is still showing and no file has been written.
        idleFor(1500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count_down_to_capture).getVisibility());
        assertEquals(0, FileUtils.getImageDirectory(activity).list().length);
        // Another 600 ms passes the 2 s mark, so the capture runs.
        idleFor(600);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
    }

    @Test
    public void ratioButtonCyclesThreeFourOneOneFourFiveAndCoversTheBands() throws Exception {
        open(null);
        View border = activity.findViewById(R.id.ratio_border_layer);
        View top = activity.findViewById(R.id.top_ratio);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The preview is taken as 3:4 at full screen width; for example, a width of 1080 gives a
        // height of 1440.
        int height = width * 4 / 3;
        click(R.id.btn_ratio);
        assertEquals(R.drawable.ic_ratio11, drawableRes(R.id.btn_ratio));
        assertEquals(View.VISIBLE, border.getVisibility());
        // 1:1 leaves a band of (height - width) / 2 at the top; for example, (1440 - 1080) / 2 =
        // 180.
        assertEquals((height - width) / 2, top.getLayoutParams().height);
        click(R.id.btn_ratio);
        assertEquals(R.drawable.ic_ratio45, drawableRes(R.id.btn_ratio));
        // 4:5 keeps width * 5 / 4 of the height; for example, 1350 for 1080, leaving (1440 - 1350)
        // / 2 = 45 per band.
        assertEquals((height - width * 5 / 4) / 2, top.getLayoutParams().height);
        click(R.id.btn_ratio);
        assertEquals(R.drawable.ic_ratio34, drawableRes(R.id.btn_ratio));
        // Back at 3:4 the bands are hidden.
        assertEquals(View.GONE, border.getVisibility());
    }

    @Test
    public void switchCameraFlipsFacingAndCaptureWorksAgain() throws Exception {
        open(null);
        // On camera 1 the icon is icon_backcamera; after switching to camera 0 it becomes
        // icon_frontcamera.
        assertEquals(R.drawable.icon_backcamera, drawableRes(R.id.change_camera));
        click(R.id.change_camera);
        // Switching is asynchronous, so both the camera id and the icon must have changed before
        // the test goes on.
        AppLauncher.idleUntil(() -> CameraManager.getInstance().getCurrentCameraId() == 0
                && drawableRes(R.id.change_camera) == R.drawable.icon_frontcamera);
        assertEquals(R.drawable.icon_frontcamera, drawableRes(R.id.change_camera));
        // A second of looper time before the shutter, as after a fresh open.
        idleFor(1000);
        click(R.id.btn_shutter);
        AppLauncher.idleUntil(this::photoShown);
        assertTrue(photoShown());
    }

    @Test
    public void flashShowsOnlyForACameraWithFlashModes() throws Exception {
        SharedPrefs.putBoolean(RuntimeEnvironment.getApplication(), "HighResolution", true);
        Camera front = Camera.open(1);
        // Camera 1 is given no flash modes on the shadow before the screen opens, so the first
        // camera used has none.
        shadowOf(front.getParameters()).setSupportedFlashModes();
        front.release();
        open(null);
        // On camera 1 the flash is hidden; after the switch it shows, starting at flash off.
        assertEquals(View.GONE, activity.findViewById(R.id.flash).getVisibility());
        click(R.id.change_camera);
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.flash).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.icon_flashoff, drawableRes(R.id.flash));
        // One click turns the flash from icon_flashoff to icon_flash.
        click(R.id.flash);
        assertEquals(R.drawable.icon_flash, drawableRes(R.id.flash));
    }

    @Test
    public void tapFocusesAndShowsTheIndicator() throws Exception {
        Camera front = Camera.open(1);
        // Allowing one focus area on camera 1 lets a tap set one. front is kept so the parameters
        // can be read afterwards.
        shadowOf(front.getParameters()).setMaxNumFocusAreas(1);
        open(null);
        ImageView indicator = activity.findViewById(R.id.auto_focus);
        touch(MotionEvent.ACTION_DOWN, 100, 120);
        touch(MotionEvent.ACTION_UP, 100, 120);
        // A down and an up at the same point count as a tap, which shows the focus indicator.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(1, front.getParameters().getFocusAreas().size());
    }

    @Test
    public void verticalDragMovesTheExposureBar() throws Exception {
        open(null);
        SeekBar bar = activity.findViewById(R.id.exposure_seekbar);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        // Dragging up by 50 px raises the exposure bar to 105, and releasing leaves the bar gone.
        assertEquals(105, bar.getProgress());
        touch(MotionEvent.ACTION_UP, 100, 150);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void withoutStorageTheShutterOnlyShowsTheToast() throws Exception {
        open(null);
        // Storage is unmounted only after the camera is ready, so it is the shutter press that
        // reports it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btn_shutter);
        assertEquals(activity.getString(R.string.sd_card_not_mounted_hint), ShadowToast.getTextOfLatestToast());
        // settle makes sure no late capture turns up: no photo preview and no file.
        settle();
        assertNull(activity.findViewById(R.id.photo_preview));
        assertEquals(0, FileUtils.getImageDirectory(activity).list().length);
    }

    @Test
    public void backOnTheCaptureScreenForAnotherAppFinishesCanceled() throws Exception {
        open(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back on this screen also kills the process, which the shadow records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

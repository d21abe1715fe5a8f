/*
 * Runs the IMAGE_CAPTURE flow, in which another app asks for a photo. The activity is opened with
 * that action, and a photo is taken through the PhotoPreviewFragmentTest helpers. The preview's
 * buttons then decide what goes back to the caller. Cancel returns to the camera, and Back there
 * finishes with RESULT_CANCELED. Confirm finishes with RESULT_OK, carrying a bitmap under "data"
 * or, when EXTRA_OUTPUT names a file, a JPEG written to that file.
 */
package com.zaldezo.selfiecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.fragment.PhotoPreviewFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Capture for another app: started with IMAGE_CAPTURE, the photo goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static final String CAPTURE = MediaStore.ACTION_IMAGE_CAPTURE;

    /**
     * Visibility of the parent of the view with this id; confirm, Instagram, save and share are
     * checked this way, cancel on the button itself.
     */
    private static int visibility(Activity activity, int id) {
        return ((View) activity.findViewById(id).getParent()).getVisibility();
    }

    @Test
    public void previewOffersOnlyCancelAndConfirmAndCancelReturnsToTheCamera() throws Exception {
        CameraActivity activity = PhotoPreviewFragmentTest.openCamera(CAPTURE);
        // The capture action yields a CaptureActivity, which is a CameraActivity subtype, as the
        // assignment at the builder call also requires.
        assertTrue(activity instanceof CaptureActivity);
        PhotoPreviewFragmentTest.capture(activity);
        // A caller is offered only cancel and confirm; the Instagram, save and share controls stay
        // gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_confirm));
        assertEquals(View.GONE, visibility(activity, R.id.btn_instagram));
        assertEquals(View.GONE, visibility(activity, R.id.btn_save));
        assertEquals(View.GONE, visibility(activity, R.id.btn_share));

        activity.findViewById(R.id.btn_cancel).performClick();
        // Cancel does not take effect at once: idleUntil runs the looper until the camera preview
        // is shown again.
        AppLauncher.idleUntil(() -> PhotoPreviewFragmentTest.shown(activity, "CameraPreview"));
        assertTrue(PhotoPreviewFragmentTest.shown(activity, "CameraPreview"));

        // Back on the camera tells the caller that nothing was captured.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void confirmWithoutOutputReturnsTheInlineThumbnail() throws Exception {
        CameraActivity activity = PhotoPreviewFragmentTest.openCamera(CAPTURE);
        PhotoPreviewFragmentTest.capture(activity);
        activity.findViewById(R.id.btn_confirm).performClick();
        // Confirm finishes asynchronously, so the result is read only once the activity is
        // finishing.
        AppLauncher.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With no EXTRA_OUTPUT the photo travels back as a Bitmap under the "data" extra; a
        // positive width shows a real bitmap arrived.
        Bitmap thumbnail = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        assertTrue(thumbnail.getWidth() > 0);
    }

    @Test
    public void confirmWritesTheJpegToTheCallersOutputUri() throws Exception {
        // This test builds its own intent with EXTRA_OUTPUT instead of using openCamera, so it
        // does the device set-up itself.
        AppLauncher.setUpDevice();
        // A fresh temporary directory holds the output path, so the file exists afterwards only if
        // the activity wrote it.
        File output = new File(Files.createTempDirectory("caller").toFile(), "photo.jpg");
        Intent intent = new Intent(CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CameraActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The same readiness wait as the other camera tests: the first-run exposure tip, then one
        // more second of looper time before capture.
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PhotoPreviewFragmentTest.capture(activity);

        activity.findViewById(R.id.btn_confirm).performClick();
        AppLauncher.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] jpeg = Files.readAllBytes(output.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the caller's file holds a JPEG and is
        // not empty.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}

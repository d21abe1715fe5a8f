/*
 * Checks CameraController against Robolectric's shadow camera. Each test builds a controller on a
 * bare activity after AppLauncher.setUpDevice, opens a camera id, then drives configurePreview,
 * prefersSnapshot or the CameraFacing lookups. configurePreview takes a view, a target width and
 * height and the size already in use. The test reads back both the returned size and the
 * parameters that Camera.open(1) reports. tearDown releases the controller after every test.
 */
package com.zaldezo.selfiecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.zaldezo.selfiecamera.AppLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/** The rules the camera jobs rest on: preview size choice, snapshot preference, facing ids. */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    private Activity activity;

    private CameraController controller;

    @Before
    public void setUp() throws Exception {
        AppLauncher.setUpDevice();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller gets FitToParent scaling, null as its third argument and its own GPUImage
        // renderer on the test activity.
        controller = new CameraController(activity, CameraPreview.ScaleType.FitToParent, null,
                new GPUImage(activity));
    }

    @After
    public void tearDown() {
        // Releasing in @After runs even when an assertion fails, so the camera a test opened is
        // always given back.
        controller.release();
    }

    /** Robolectric's camera: preview sizes 320x240 and 640x480, picture sizes up to 800x600, all 4:3. */
    @Test
    public void configurePreviewPicksTheClosestFourThreeSizeKeepsTheCurrentAndIsNullWhenNoneFits() throws Exception {
        // Camera id 1 is opened here, and the same id is reopened later through Camera.open(1) to
        // read the parameters the controller set.
        controller.openCamera(1);
        GLSurfaceView view = new GLSurfaceView(activity);
        // A 320x426 target is close to 3:4 portrait (426 / 320 ≈ 1.33), so the 320x240 preview is
        // picked.
        Camera.Size small = controller.configurePreview(view, 320, 426, null);
        assertEquals(320, small.width);
        // 600x800 is exactly 3:4 and nearer 640x480 than 320x240, so the larger size wins.
        Camera.Size large = controller.configurePreview(view, 600, 800, null);
        assertEquals(640, large.width);
        assertEquals(480, large.height);
        // Passing the current size back in keeps it, although the 320x426 target alone would pick
        // 320x240.
        assertEquals(large, controller.configurePreview(view, 320, 426, large));
        Camera.Parameters params = Camera.open(1).getParameters();
        assertEquals(640, params.getPreviewSize().width);
        // The picture size is set to 800 wide, the largest the shadow offers, while the preview
        // stays at 640.
        assertEquals(800, params.getPictureSize().width);
        // A square 400x400 target matches no 4:3 size, so null comes back and the earlier 640
        // preview size is left in the parameters.
        assertNull(controller.configurePreview(view, 400, 400, null));
        assertEquals(640, params.getPreviewSize().width);
    }

    @Test
    public void prefersSnapshotOnlyWhenNoPictureIsLargerThanThePreview() throws Exception {
        // Set before openCamera so the controller sees only 320x240 and 640x480 pictures, making
        // 640x480 the largest picture.
        Camera.open(1).getParameters().set("picture-size-values", "320x240,640x480");
        controller.openCamera(1);
        GLSurfaceView view = new GLSurfaceView(activity);
        controller.configurePreview(view, 320, 426, null);
        // With a 320 preview, a 640 picture is larger, so a real picture is preferred.
        assertFalse(controller.prefersSnapshot());
        controller.configurePreview(view, 600, 800, null);
        // With a 640 preview, no picture is larger, so the snapshot is preferred.
        assertTrue(controller.prefersSnapshot());
    }

    @Test
    public void facingIdIsTheFirstCameraFacingThatWayAndValuesRoundTrip() {
        // The shadow's camera list is replaced by two front-facing cameras, ids 0 and 1.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, front);
        }
        // getCameraId gives the first id with that facing, so 0 and not 1, and -1 when no camera
        // faces back.
        assertEquals(0, CameraFacing.FRONT_CAMERA.getCameraId());
        assertEquals(-1, CameraFacing.BACK_CAMERA.getCameraId());
        // With no back camera there is nothing to switch to.
        assertFalse(controller.canSwitchCamera());
        // fromValue(getValue()) must give back each constant.
        for (CameraFacing facing : CameraFacing.values()) {
            assertEquals(facing, CameraFacing.fromValue(facing.getValue()));
        }
    }
}

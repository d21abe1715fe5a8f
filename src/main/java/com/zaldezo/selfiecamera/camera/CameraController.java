package com.zaldezo.selfiecamera.camera;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.zaldezo.selfiecamera.camera.flash.FlashMode;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Drives one opened camera for the preview screen: opening, preview size, renderer hand-off,
 * capture, flash and focus. Camera calls go through CameraProxy's commands, except takePicture and
 * the renderer's setUpCamera, which are given the raw Camera.
 */
public class CameraController {

    private final Activity activity;

    private final CameraPreview.ScaleType scaleType;

    /**
     * Receives preview frames when given; null sets no callback.
     */
    private final Camera.PreviewCallback previewCallback;

    private final GPUImage gpuImage;

    /**
     * Null while no camera is open. Only stopCamera and cancelFocus check for null; the other
     * camera calls expect an open camera.
     */
    private CameraProxy.ProxyCommands camera;

    private Camera.CameraInfo cameraInfo;

    /**
     * focusAt uses it too, to map touches into camera coordinates.
     */
    private int displayOrientation;

    private Camera.Size previewSize;

    private GLSurfaceView previewView;

    /**
     * Written from the autofocus callback and read through isFocusing, hence volatile.
     */
    private volatile boolean focusing;

    public CameraController(Activity activity, CameraPreview.ScaleType scaleType,
                            Camera.PreviewCallback previewCallback,
                            GPUImage gpuImage) {
        this.activity = activity;
        this.scaleType = scaleType;
        this.previewCallback = previewCallback;
        this.gpuImage = gpuImage;
    }

    public GPUImage getGpuImage() {
        return gpuImage;
    }

    /**
     * Opens the camera and turns its image upright for the current display rotation.
     */
    public void openCamera(int cameraId) throws CameraException {
        camera = CameraManager.getInstance().open(cameraId);
        cameraInfo = CameraManager.getInstance().getCameraInfo()[cameraId];
        int degrees = 0;
        // ROTATION_0 keeps 0 degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored. With orientation 270 and rotation 0, (270 + 0) % 360 is
            // 270, and 360 - 270 gives 90. The outer % 360 turns 360 into 0.
            displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            // For a back camera with orientation 90 and rotation 90, (90 - 90 + 360) % 360 gives
            // 0.
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Picks the supported preview size for a 3:4 frame of width x height (the camera's sizes are
     * landscape, so 4:3 there), keeping current when it still fits. Sets the preview and the
     * largest picture size of that ratio and hands the camera to the renderer.
     *
     * @return the chosen size, or null when no supported size has the frame's ratio.
     */
    public Camera.Size configurePreview(GLSurfaceView view, int width, int height, Camera.Size current) {
        Camera.Parameters params = camera.getParameters();
        // A portrait frame of 1080 x 1440 gives 1.333, which matches landscape sizes such as 1440
        // x 1080 or 1280 x 960. 1920 x 1080 (1.778) is beyond the 0.05 tolerance.
        float ratio = (float) height / width;
        Camera.Size chosen = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (Math.abs((float) size.width / size.height - ratio) > 0.05f) {
                continue;
            }
            // Keeping the current size avoids a switch to a different one. A null current never
            // matches.
            if (size.equals(current)) {
                chosen = size;
                break;
            }
            // Otherwise the closest pixel count wins. For a 1080 x 1440 frame (1,555,200 px), 1280
            // x 960 is 326,400 away and 1600 x 1200 is 364,800 away, so 1280 x 960 is chosen.
            if (chosen == null || Math.abs(size.width * size.height - width * height)
                    < Math.abs(chosen.width * chosen.height - width * height)) {
                chosen = size;
            }
        }
        if (chosen == null) {
            return null;
        }
        params.setPreviewSize(chosen.width, chosen.height);
        Camera.Size picture = largestPicture(params, ratio);
        // With no picture size of that ratio, the camera's picture size is left unchanged.
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
        }
        camera.setParameters(params);
        if (previewCallback != null) {
            camera.setPreviewCallback(previewCallback);
        }
        previewView = view;
        previewSize = chosen;
        // The renderer gets the camera only after the parameters are applied, so it sees the
        // chosen preview size.
        gpuImage.setUpCamera(camera.getCamera());
        return chosen;
    }

    private static Camera.Size largestPicture(Camera.Parameters params, float ratio) {
        Camera.Size largest = null;
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        // A null list counts as empty.
        for (Camera.Size size : sizes == null ? Collections.<Camera.Size>emptyList() : sizes) {
            if (Math.abs((float) size.width / size.height - ratio) <= 0.05f
                    && (largest == null || size.width * size.height > largest.width * largest.height)) {
                largest = size;
            }
        }
        return largest;
    }

    public void startPreview() {
        camera.startPreview();
    }

    public void stopCamera() {
        // The second call does nothing because camera is set to null below.
        if (camera != null) {
            camera.stopPreview();
            CameraManager.getInstance().releaseCamera();
            camera = null;
            focusing = false;
        }
    }

    /**
     * Takes a full resolution picture; the JPEG bytes go to callback.onFrameAvailable.
     */
    public void takePicture(final PictureCallback callback) {
        // Captured so the callback reports the camera that took the shot, even if camera changes
        // before it arrives.
        final CameraProxy.ProxyCommands proxy = camera;
        // Only the JPEG callback is given. The camera stops its preview after the shot until
        // startPreview is called again.
        proxy.getCamera().takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                callback.onFrameAvailable(data, proxy);
            }
        });
    }

    /**
     * @return true when the camera supports the mode and took it.
     */
    public boolean setFlashMode(FlashMode mode) {
        // Any mode other than ON and AUTO becomes OFF.
        String value = mode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
                : mode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // When the mode is unsupported, the parameters are left as they are.
        if (modes == null || !modes.contains(value)) {
            return false;
        }
        params.setFlashMode(value);
        camera.setParameters(params);
        return true;
    }

    public boolean hasFlash() {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // A null or empty list means the camera has no flash.
        return modes != null && !modes.isEmpty();
    }

    public boolean supportsFlashModes() {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // Both ON and OFF are needed to toggle the flash.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON)
                && modes.contains(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Focuses and meters on a square around the touch at (x, y) in the preview view.
     */
    public void focusAt(float x, float y) {
        Camera.Parameters params = camera.getParameters();
        Matrix matrix = new Matrix();
        // Builds the camera-to-view mapping: mirror the front camera, rotate like the display,
        // scale the camera's -1000..1000 range (2000 units) to the view size, then move the origin
        // to the view centre. The inverse maps a touch back, so the view centre becomes (0, 0).
        matrix.setScale(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(previewView.getWidth() / 2000f, previewView.getHeight() / 2000f);
        matrix.postTranslate(previewView.getWidth() / 2f, previewView.getHeight() / 2f);
        Matrix toCamera = new Matrix();
        matrix.invert(toCamera);
        // A 100-pixel square around the touch. At rotation 0 on a 1080-wide view it spans about
        // 185 camera units across.
        RectF area = new RectF(x - 50, y - 50, x + 50, y + 50);
        toCamera.mapRect(area);
        // Clamped to -1000..1000, the range a Camera.Area must lie in, so a touch near an edge
        // gives a smaller area.
        Rect rect = new Rect(Math.max(-1000, Math.round(area.left)), Math.max(-1000, Math.round(area.top)),
                Math.min(1000, Math.round(area.right)), Math.min(1000, Math.round(area.bottom)));
        // 1000 is the highest allowed area weight (1..1000).
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        // On a camera with no focus or metering areas, those are skipped, but autofocus still
        // runs.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        camera.setParameters(params);
        // Set before autoFocus starts. The callback, cancelFocus, stopCamera and reset clear it.
        focusing = true;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                focusing = false;
            }
        });
    }

    public boolean isFocusing() {
        return focusing;
    }

    public void cancelFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
        // Cleared even when no camera is open.
        focusing = false;
    }

    /**
     * No zoom gesture starts a smooth zoom, so the camera is never zooming.
     */
    public boolean isZooming() {
        return false;
    }

    public boolean canSwitchCamera() {
        // Needs both a back camera and a front camera. A front id of -1 means there is none.
        return CameraManager.getInstance().hasBackCamera()
                && CameraManager.getInstance().getFrontCameraId() != -1;
    }

    /**
     * A snapshot of the preview is as good as a real shot when no picture is larger than it.
     */
    public boolean prefersSnapshot() {
        // Needs previewSize, so configurePreview must have run first.
        Camera.Size picture = null;
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            if (picture == null || size.width * size.height > picture.width * picture.height) {
                picture = size;
            }
        }
        // For example, a largest picture of 1280 x 960 with a 1280 x 960 preview prefers a
        // snapshot.
        return picture == null || picture.width * picture.height <= previewSize.width * previewSize.height;
    }

    /**
     * Forgets the previous camera's state before switching to another camera.
     */
    public void reset() {
        // Does not close the camera. That is stopCamera's job.
        cameraInfo = null;
        previewSize = null;
        focusing = false;
    }

    /**
     * Releases the camera if the screen left it open.
     */
    public void release() {
        stopCamera();
    }
}

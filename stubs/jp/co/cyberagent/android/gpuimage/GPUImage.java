// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what it is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/**
 * The GPUImage object: holds the surface's renderer, the camera or image it shows, the filter,
 * rotation and flips. Nothing is drawn, so a read-back gives a blank bitmap.
 */
public class GPUImage {
    private GPUImageRenderer.OnFrameDrawnListener frameListener;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;
    private Camera camera;
    private Rotation rotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public GPUImage(Context context) {
    }

    /**
     * Sets OpenGL ES 2 and a renderer on the view.
     */
    public void setGLSurfaceView(GLSurfaceView surfaceView) {
        surfaceView.setEGLContextClientVersion(2);
        // GPUImage also picks an 8-bit RGBA config and render-when-dirty mode; this keeps
        // GLSurfaceView's defaults.
        surfaceView.setRenderer(new GPUImageRenderer());
    }

    /**
     * Sets the listener told when a frame has been drawn.
     */
    public void setOnFrameDrawnListener(GPUImageRenderer.OnFrameDrawnListener listener) {
        this.frameListener = listener;
    }

    /**
     * Hands over the opened camera whose preview is shown; its first frame counts as drawn, so the
     * frame listener is told.
     */
    public void setUpCamera(Camera camera) {
        // Unlike GPUImage, which starts the camera's preview, this never touches the camera.
        this.camera = camera;
        if (frameListener != null) {
            frameListener.onFrameDrawn();
        }
    }

    /**
     * Sets the filter frames and images are drawn with.
     */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Forgets the image.
     */
    public void deleteImage() {
        image = null;
    }

    /**
     * Sets the image to draw; it is kept for getBitmapWithFilterApplied(int, int), so it is never
     * recycled here.
     */
    public void setImage(Bitmap bitmap, boolean recycle) {
        this.image = bitmap;
    }

    /**
     * Sets the rotation and flips the image is drawn with.
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * The image drawn with the rotation and flips as a width x height bitmap (blank when no image
     * is set); the filter's shaders are not run.
     */
    public Bitmap getBitmapWithFilterApplied(int width, int height) {
        if (image == null) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation.degrees);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        Bitmap drawn = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        return Bitmap.createScaledBitmap(drawn, width, height, true);
    }

    /**
     * What the renderer reads back after drawing the current frame with the filter: a blank
     * width x height bitmap, since nothing is drawn here.
     */
    public Bitmap capture(GPUImageFilter filter, int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}

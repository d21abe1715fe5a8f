// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a renamed GPUImage):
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
public class a_2 {
    private j.a_2 frameListener;
    private e filter = new GPUImageFilter();
    private Bitmap image;
    private Camera camera;
    private p rotation = p.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public a_2(Context context) {
    }

    /**
     * Sets OpenGL ES 2 and a renderer on the view.
     */
    public void a(GLSurfaceView surfaceView) {
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(new j());
    }

    /**
     * Sets the listener told when a frame has been drawn.
     */
    public void a(j.a_2 listener) {
        this.frameListener = listener;
    }

    /**
     * Hands over the opened camera whose preview is shown; its first frame counts as drawn, so the
     * frame listener is told.
     */
    public void a(Camera camera) {
        this.camera = camera;
        if (frameListener != null) {
            frameListener.a();
        }
    }

    /**
     * Sets the filter frames and images are drawn with.
     */
    public void a(e filter) {
        this.filter = filter;
    }

    /**
     * Forgets the image.
     */
    public void d() {
        image = null;
    }

    /**
     * Sets the image to draw; it is kept for a(int, int), so it is never recycled here.
     */
    public void a(Bitmap bitmap, boolean recycle) {
        this.image = bitmap;
    }

    /**
     * Sets the rotation and flips the image is drawn with.
     */
    public void a(p rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * The image drawn with the rotation and flips as a width x height bitmap (blank when no image
     * is set); the filter's shaders are not run.
     */
    public Bitmap a(int width, int height) {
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
    public Bitmap a(e filter, int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}

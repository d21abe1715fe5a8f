// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this renderer draws nothing and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer a GLSurfaceView is given (it needs one for onResume/onPause); it draws nothing.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer {

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /**
     * GPUImage draws the filtered frame here; this stub draws nothing.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
    }

    /**
     * Told when a frame has been drawn.
     */
    public interface OnFrameDrawnListener {
        void onFrameDrawn();
    }
}

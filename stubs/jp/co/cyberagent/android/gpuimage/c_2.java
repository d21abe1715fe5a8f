// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a renamed GPUImage):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * The checked exception of the renderer's offscreen work (ImageProcessor.applyFilter declares it).
 */
public class c_2 extends Exception {
}

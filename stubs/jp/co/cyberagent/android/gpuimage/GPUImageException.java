// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * The checked exception of the renderer's offscreen work (ImageProcessor.applyFilter declares it).
 */
public class GPUImageException extends Exception {
}

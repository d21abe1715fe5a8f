// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Two-input filter: the image and a second bitmap.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    /** Vertex shader passing a texture coordinate for each of the two inputs. */
    public static final String TWO_INPUT_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    private Bitmap bitmap;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(TWO_INPUT_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Sets the second input.
     */
    public void setBitmap(Bitmap bitmap) {
        // Only kept; the real filter loads it as the second texture before its next draw.
        this.bitmap = bitmap;
    }
}

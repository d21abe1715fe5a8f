// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a renamed GPUImage):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Two-input filter: the image and a second bitmap; with no arguments it screen-blends the bitmap
 * over the image (a light overlay).
 */
public class l extends GPUImageFilter {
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

    private static final String SCREEN_BLEND_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    mediump vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    mediump vec4 white = vec4(1.0);\n"
            + "    gl_FragColor = white - ((white - overlay) * (white - base));\n"
            + "}";

    private Bitmap bitmap;

    public l() {
        this(SCREEN_BLEND_FRAGMENT_SHADER);
    }

    public l(String fragmentShader) {
        super(TWO_INPUT_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Sets the second input.
     */
    public void a(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

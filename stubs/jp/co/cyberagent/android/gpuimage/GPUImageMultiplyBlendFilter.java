// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * Two-input filter that multiplies the image by its bitmap, so dark parts of the bitmap (the
 * corners of a vignette) darken the image; the bitmap is set with setBitmap(Bitmap).
 */
public class GPUImageMultiplyBlendFilter extends GPUImageTwoInputFilter {
    private static final String MULTIPLY_BLEND_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "    gl_FragColor = overlay * base + overlay * (1.0 - base.a) + base * (1.0 - overlay.a);\n"
            + "}";

    public GPUImageMultiplyBlendFilter() {
        super(MULTIPLY_BLEND_FRAGMENT_SHADER);
    }
}

// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * Saturation filter: 0 is grey, 1 the image unchanged, 2 doubly saturated.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp float saturation;\n"
            + "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 grey = vec3(dot(color.rgb, luminanceWeighting));\n"
            + "    gl_FragColor = vec4(mix(grey, color.rgb, saturation), color.w);\n"
            + "}";

    private final float saturation;

    public GPUImageSaturationFilter(float saturation) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        // Only stored; the real filter also sets the saturation uniform.
        this.saturation = saturation;
    }
}

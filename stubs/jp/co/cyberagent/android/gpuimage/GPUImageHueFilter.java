// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * Hue filter: turns every colour's hue by the given degrees.
 */
public class GPUImageHueFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform mediump float hueAdjust;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    highp mat3 toYiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312);\n"
            + "    highp mat3 toRgb = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703);\n"
            + "    highp vec3 yiq = toYiq * color.rgb;\n"
            + "    highp float c = cos(hueAdjust);\n"
            + "    highp float s = sin(hueAdjust);\n"
            + "    yiq.yz = vec2(yiq.y * c - yiq.z * s, yiq.y * s + yiq.z * c);\n"
            + "    gl_FragColor = vec4(toRgb * yiq, color.w);\n"
            + "}";

    private final float degrees;

    public GPUImageHueFilter(float degrees) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        // Kept in degrees; the real filter converts the value to radians for the hueAdjust
        // uniform.
        this.degrees = degrees;
    }
}

/*
 * A single-pass GPU filter that scales each pixel's red, green and blue by an exposure factor and
 * keeps alpha.
 */
package com.zaldezo.selfiecamera.filter2;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Brightens the image by 2 to the power of the exposure.
 */
public class ExposureFilter extends GPUImageFilter {
    /**
     * Example: exposure 1 doubles each channel, -1 halves it, and 0 leaves the colour unchanged.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float exposure;\n"
            + "void main() {\n"
            + "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(color.rgb * pow(2.0, exposure), color.w);\n"
            + "}";

    private float exposure;

    public ExposureFilter() {
        // The library's pass-through vertex shader supplies textureCoordinate to this fragment
        // shader.
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}

package com.zaldezo.selfiecamera.filter2;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The smooth toggle's pass: blends each pixel with its neighbours. The mode is the neighbour
 * distance in texels: 1 on the preview, 2 for a full-size saved photo.
 */
public class SmoothFilter extends GPUImageFilter {
    /**
     * Output is half the pixel plus half the mean of it and its four neighbours. The centre weighs
     * 0.5 + 0.5 / 5 = 0.6 and each neighbour 0.1. Alpha is the centre's alone.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 texelStep;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 sum = color;\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + vec2(texelStep.x, 0.0));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate - vec2(texelStep.x, 0.0));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelStep.y));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelStep.y));\n"
            + "    gl_FragColor = vec4(mix(color.rgb, sum.rgb / 5.0, 0.5), color.w);\n"
            + "}";

    private final int mode;

    public SmoothFilter(int mode) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.mode = mode;
    }
}

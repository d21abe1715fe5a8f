/*
 * A single-pass GPU filter that recolours each pixel by a 3x3 matrix, leaving alpha as it is.
 */
package com.zaldezo.selfiecamera.filter2;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Multiplies every colour by a 3x3 colour matrix (9 values, row by row).
 */
public class MatrixFilter extends GPUImageFilter {
    /**
     * With the colour on the left of the matrix, each output channel is the colour's dot product
     * with one matrix column.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp mat3 colorMatrix;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(color.rgb * colorMatrix, color.w);\n"
            + "}";

    /**
     * The caller's array is stored as passed, not copied.
     */
    private final float[] colorMatrix;

    public MatrixFilter(float[] colorMatrix) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.colorMatrix = colorMatrix;
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Maps every colour through a 512x512 lookup image (an 8x8 grid of 64x64 red/green squares, one
 * square per blue level), given as the second input.
 */
public class LutFilter extends GPUImageTwoInputFilter {
    /**
     * Blue picks two neighbouring squares and mixes them by its fraction. Blue 0.5 gives 31.5, so
     * square 31 (column 7, row 3) and square 32 (column 0, row 4) are mixed half and half. The
     * half-pixel inset keeps samples inside a square: red 0 maps to 0.5/512, and red 1 maps to
     * 0.125 - 0.5/512. Alpha is kept.
     */
    private static final String LOOKUP_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    highp float blue = color.b * 63.0;\n"
            + "    highp vec2 square1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n"
            + "    highp vec2 square2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n"
            + "    highp vec2 inSquare = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n"
            + "    lowp vec4 color1 = texture2D(inputImageTexture2, square1 * 0.125 + inSquare);\n"
            + "    lowp vec4 color2 = texture2D(inputImageTexture2, square2 * 0.125 + inSquare);\n"
            + "    gl_FragColor = vec4(mix(color1, color2, fract(blue)).rgb, color.w);\n"
            + "}";

    public LutFilter() {
        super(LOOKUP_FRAGMENT_SHADER);
    }

    /**
     * Decodes the lookup image from the stream, closes it and sets the image as the second input.
     */
    public void loadLut(InputStream in) {
        setBitmap(BitmapFactory.decodeStream(in));
        try {
            // The stream is closed whether or not decoding succeeded. A failure to close is only
            // printed.
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

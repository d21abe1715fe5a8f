package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class SharpenFilter extends FilterGroup {

    /**
     * Filters run in the order they are added: k with the saturation, then g with the hue, then
     * the LUT. inputSize is accepted but never used.
     */
    public SharpenFilter(Context context, int inputSize, float hue, float saturation) {
        jp.co.cyberagent.android.gpuimage.k f1 = new jp.co.cyberagent.android.gpuimage.k(saturation);
        jp.co.cyberagent.android.gpuimage.g f2 = new jp.co.cyberagent.android.gpuimage.g(hue);

        LutFilter f3 = new LutFilter();
        f3.loadLut(context.getResources().openRawResource(R.raw.sharpen));

        addFilter(f1);
        addFilter(f2);
        addFilter(f3);
    }
}

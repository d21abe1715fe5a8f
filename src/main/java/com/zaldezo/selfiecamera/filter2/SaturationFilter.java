package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class SaturationFilter extends FilterGroup {

    /**
     * Filters run in the order they are added: the saturation filter, then the hue filter, then
     * the LUT. inputSize is accepted but never used.
     */
    public SaturationFilter(Context context, int inputSize, float hue, float saturation) {
        GPUImageSaturationFilter f1 = new GPUImageSaturationFilter(saturation);
        GPUImageHueFilter f2 = new GPUImageHueFilter(hue);

        LutFilter f3 = new LutFilter();
        f3.loadLut(context.getResources().openRawResource(R.raw.saturation));

        addFilter(f1);
        addFilter(f2);
        addFilter(f3);
    }
}

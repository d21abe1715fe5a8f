package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * Colour passes only: saturation and hue from the caller's values, then the table from the sharpen
 * raw resource.
 */
public class SharpenFilter extends FilterGroup {

    /**
     * Filters run in the order they are added: the saturation filter, then the hue filter, then
     * the LUT. inputSize is accepted but never used.
     */
    public SharpenFilter(Context context, int inputSize, float hue, float saturation) {
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(saturation);
        GPUImageHueFilter hueFilter = new GPUImageHueFilter(hue);

        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.sharpen));

        addFilter(saturationFilter);
        addFilter(hueFilter);
        addFilter(lutFilter);
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class SoftFilter extends FilterGroup {

    /**
     * intensity goes unchanged to the saturation filter; the soft raw resource supplies the colour
     * table that follows it.
     */
    public SoftFilter(Context context, float intensity) {
        // The saturation filter runs before the LUT because it is added first.
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(intensity);

        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.soft));
        addFilter(saturationFilter);
        addFilter(lutFilter);
    }
}

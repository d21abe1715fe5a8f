package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class VintageFilter extends FilterGroup {

    public VintageFilter(Context context, int inputWidth, float intensity) {
        // The intensity argument goes straight to the saturation filter; inputWidth is accepted but never used.
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(intensity);

        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.vintage));

        // Order matters: the saturation filter runs before the LUT, so the LUT sees its output.
        addFilter(saturationFilter);
        addFilter(lutFilter);
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class PinkFilter extends FilterGroup {

    public PinkFilter(Context context, int inputSize, float intensity) {
        // The intensity goes to the saturation filter; inputSize is accepted but never used.
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(intensity);

        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.pink));
        // The saturation filter comes first and the LUT second, so the lookup maps already
        // adjusted colours. loadLut has closed the stream.
        addFilter(saturationFilter);
        addFilter(lutFilter);
    }
}

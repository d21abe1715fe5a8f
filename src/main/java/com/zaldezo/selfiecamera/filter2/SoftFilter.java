package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class SoftFilter extends FilterGroup {

    public SoftFilter(Context context, float intensity) {
        // The saturation filter runs before the LUT because it is added first.
        GPUImageSaturationFilter f1 = new GPUImageSaturationFilter(intensity);

        LutFilter f2 = new LutFilter();
        f2.loadLut(context.getResources().openRawResource(R.raw.soft));
        addFilter(f1);
        addFilter(f2);
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class WhiteFilter extends FilterGroup {

    public WhiteFilter(Context context, float intensity) {
        // f1 runs before the LUT because it is added first; the name f3 has no f2 beside it.
        GPUImageSaturationFilter f1 = new GPUImageSaturationFilter(intensity);

        LutFilter f3 = new LutFilter();
        f3.loadLut(context.getResources().openRawResource(R.raw.white));
        addFilter(f1);
        addFilter(f3);
    }
}

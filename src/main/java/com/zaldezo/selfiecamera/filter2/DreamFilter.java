package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class DreamFilter extends FilterGroup {

    public DreamFilter(Context context, int inputSize, float intensity) {
        // The intensity goes to the saturation filter; inputSize is accepted but never used.
        GPUImageSaturationFilter f1 = new GPUImageSaturationFilter(intensity);

        LutFilter f2 = new LutFilter();
        f2.loadLut(context.getResources().openRawResource(R.raw.dream));
        addFilter(f1);
        addFilter(f2);
    }
}

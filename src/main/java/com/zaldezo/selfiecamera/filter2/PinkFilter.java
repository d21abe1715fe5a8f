package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class PinkFilter extends FilterGroup {

    public PinkFilter(Context context, int inputSize, float intensity) {
        // The intensity goes to k; inputSize is accepted but never used.
        jp.co.cyberagent.android.gpuimage.k f1 = new jp.co.cyberagent.android.gpuimage.k(intensity);

        LutFilter f2 = new LutFilter();
        f2.loadLut(context.getResources().openRawResource(R.raw.pink));
        addFilter(f1);
        addFilter(f2);
    }
}

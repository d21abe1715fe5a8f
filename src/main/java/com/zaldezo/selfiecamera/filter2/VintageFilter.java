package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class VintageFilter extends FilterGroup {

    public VintageFilter(Context context, int inputWidth, float intensity) {
        // The intensity argument goes straight to k; inputWidth is accepted but never used.
        jp.co.cyberagent.android.gpuimage.k f1 = new jp.co.cyberagent.android.gpuimage.k(intensity);

        LutFilter f2 = new LutFilter();
        f2.loadLut(context.getResources().openRawResource(R.raw.vintage));

        // Order matters: k runs before the LUT, so the LUT sees its output.
        addFilter(f1);
        addFilter(f2);
    }
}

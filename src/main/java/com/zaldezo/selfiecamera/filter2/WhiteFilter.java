package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class WhiteFilter extends FilterGroup {

    public WhiteFilter(Context context, float intensity) {
        // f1 runs before the LUT because it is added first; the name f3 has no f2 beside it.
        jp.co.cyberagent.android.gpuimage.k f1 = new jp.co.cyberagent.android.gpuimage.k(intensity);

        LutFilter f3 = new LutFilter();
        f3.loadLut(context.getResources().openRawResource(R.raw.white));
        addFilter(f1);
        addFilter(f3);
    }
}

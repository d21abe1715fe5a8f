package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class TimeFilter extends FilterGroup {

    /**
     * Filters run in the order they are added: the k pass with contrast, then g with vibrance,
     * then the LUT.
     */
    public TimeFilter(Context context, float vibrance, float contrast) {
        jp.co.cyberagent.android.gpuimage.k f1 = new jp.co.cyberagent.android.gpuimage.k(contrast);
        jp.co.cyberagent.android.gpuimage.g f2 = new jp.co.cyberagent.android.gpuimage.g(vibrance);

        LutFilter f3 = new LutFilter();
        // The LUT is added last so it maps the colours already changed by f1 and f2.
        f3.loadLut(context.getResources().openRawResource(R.raw.time));

        addFilter(f1);
        addFilter(f2);
        addFilter(f3);
    }
}

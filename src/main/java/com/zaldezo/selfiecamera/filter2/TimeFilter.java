package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class TimeFilter extends FilterGroup {

    /**
     * Filters run in the order they are added: the saturation pass with contrast, then the hue pass with vibrance,
     * then the LUT.
     */
    public TimeFilter(Context context, float vibrance, float contrast) {
        GPUImageSaturationFilter f1 = new GPUImageSaturationFilter(contrast);
        GPUImageHueFilter f2 = new GPUImageHueFilter(vibrance);

        LutFilter f3 = new LutFilter();
        // The LUT is added last so it maps the colours already changed by f1 and f2.
        f3.loadLut(context.getResources().openRawResource(R.raw.time));

        addFilter(f1);
        addFilter(f2);
        addFilter(f3);
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class TimeFilter extends FilterGroup {

    /**
     * Filters run in the order they are added: the saturation filter, then the hue filter, then
     * the LUT.
     */
    public TimeFilter(Context context, float hue, float saturation) {
        GPUImageSaturationFilter f1 = new GPUImageSaturationFilter(saturation);
        GPUImageHueFilter f2 = new GPUImageHueFilter(hue);

        LutFilter f3 = new LutFilter();
        // The LUT is added last so it maps the colours already changed by f1 and f2.
        f3.loadLut(context.getResources().openRawResource(R.raw.time));

        addFilter(f1);
        addFilter(f2);
        addFilter(f3);
    }
}

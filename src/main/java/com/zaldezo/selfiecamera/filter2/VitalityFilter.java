package com.zaldezo.selfiecamera.filter2;

import android.content.Context;
import android.graphics.Bitmap;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.util.BitmapUtil;

import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;

public class VitalityFilter extends FilterGroup {

    public VitalityFilter(Context context, int inputWidth, float[] vibranceColorMatrix) {
        MatrixFilter f1 = new MatrixFilter(vibranceColorMatrix);

        GPUImageScreenBlendFilter f2 = new GPUImageScreenBlendFilter();
        // The bitmap is decoded sampled against inputWidth and inputWidth squared, so a larger
        // input gives a larger decoded vignette.
        Bitmap vignetteBitmap = BitmapUtil.decodeSampledResource(context,
                R.drawable.light, inputWidth, inputWidth * inputWidth);
        // f2 is given the decoded bitmap before it is added, so it is set up when the group first
        // runs.
        f2.setBitmap(vignetteBitmap);

        LutFilter f3 = new LutFilter();
        f3.loadLut(context.getResources().openRawResource(R.raw.vitality));

        // Chain order is colour matrix, then f2 with the bitmap, then the LUT, which is applied
        // last.
        addFilter(f1);
        addFilter(f2);
        addFilter(f3);
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.content.Context;
import android.graphics.Bitmap;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.util.BitmapUtil;

import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;

public class VitalityFilter extends FilterGroup {

    public VitalityFilter(Context context, int inputWidth, float[] vibranceColorMatrix) {
        MatrixFilter matrixFilter = new MatrixFilter(vibranceColorMatrix);

        GPUImageScreenBlendFilter screenBlendFilter = new GPUImageScreenBlendFilter();
        // The bitmap is decoded sampled against inputWidth and inputWidth squared, so a larger
        // input gives a larger decoded vignette.
        Bitmap vignetteBitmap = BitmapUtil.decodeSampledResource(context,
                R.drawable.light, inputWidth, inputWidth * inputWidth);
        // The screen blend is given the decoded bitmap before it is added, so it is set up when the
        // group first runs.
        screenBlendFilter.setBitmap(vignetteBitmap);

        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.vitality));

        // Chain order is colour matrix, then the screen blend with the bitmap, then the LUT, which is
        // applied last.
        addFilter(matrixFilter);
        addFilter(screenBlendFilter);
        addFilter(lutFilter);
    }
}

package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class CoolFilter extends FilterGroup {

    public CoolFilter(Context context, int inputWidth, float[] colorMatrix) {
        // The colour matrix runs first, then the LUT; inputWidth is accepted but never used.
        MatrixFilter matrixFilter = new MatrixFilter(colorMatrix);

        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.cool));

        // MatrixFilter stores this array as given, without a copy, and it takes 9 values, row by
        // row.
        addFilter(matrixFilter);
        addFilter(lutFilter);
    }
}

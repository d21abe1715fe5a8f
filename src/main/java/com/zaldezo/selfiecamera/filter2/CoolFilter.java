package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class CoolFilter extends FilterGroup {

    public CoolFilter(Context context, int inputWidth, float[] colorMatrix) {
        // The colour matrix runs first, then the LUT; inputWidth is accepted but never used.
        MatrixFilter f1 = new MatrixFilter(colorMatrix);

        LutFilter f2 = new LutFilter();
        f2.loadLut(context.getResources().openRawResource(R.raw.cool));

        addFilter(f1);
        addFilter(f2);
    }
}

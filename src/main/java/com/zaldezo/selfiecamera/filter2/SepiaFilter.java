/*
 * Sepia look: a FilterGroup holding a single LUT pass read from the raw sepia resource; inputSize
 * is unused.
 */
package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class SepiaFilter extends FilterGroup {

    public SepiaFilter(Context context, int inputSize) {
        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.sepia));
        addFilter(lutFilter);
    }
}

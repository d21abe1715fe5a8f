/*
 * A one-step filter chain that maps every colour through the contrast lookup image; inputSize is
 * accepted but never used.
 */
package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class ContrastFilter extends FilterGroup {

    public ContrastFilter(Context context, int inputSize) {
        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.contrast));
        addFilter(lutFilter);
    }
}

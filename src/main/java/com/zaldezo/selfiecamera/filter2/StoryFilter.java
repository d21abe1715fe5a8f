/*
 * Builds a filter group holding one LUT filter loaded from the story raw resource; inputSize is
 * never read.
 */
package com.zaldezo.selfiecamera.filter2;

import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class StoryFilter extends FilterGroup {

    public StoryFilter(Context context, int inputSize) {
        LutFilter lutFilter = new LutFilter();
        lutFilter.loadLut(context.getResources().openRawResource(R.raw.story));
        addFilter(lutFilter);
    }
}

package com.zaldezo.selfiecamera.filter2;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.e;

/**
 * A chain of filters run one after the other, in the order they were added.
 */
public class FilterGroup extends GPUImageFilter {
    private final List<e> filters = new ArrayList<e>();

    public FilterGroup() {
    }

    public FilterGroup(List<GPUImageFilter> filters) {
        this.filters.addAll(filters);
    }

    public void addFilter(e filter) {
        filters.add(filter);
    }

    /**
     * The filters in the order they run.
     */
    public List<e> k() {
        return filters;
    }
}

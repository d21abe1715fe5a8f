package com.zaldezo.selfiecamera.filter2;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A chain of filters run one after the other, in the order they were added.
 */
public class FilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

    public FilterGroup() {
    }

    public FilterGroup(List<GPUImageFilter> filters) {
        // The given list is copied, so later changes to it leave the group alone.
        this.filters.addAll(filters);
    }

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    /**
     * The filters in the order they run.
     */
    public List<GPUImageFilter> getFilters() {
        // The group's own list is returned, so changes made through it change the group.
        return filters;
    }
}

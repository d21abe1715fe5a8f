/*
 * Horizontal strip of filter thumbnails that tracks which filter is chosen. Each constructor
 * inflates the layout and calls setupList, which builds the adapter from FilterFactory items once.
 * filterType holds the chosen index, and the adapter's selected position is kept in step with it.
 * A tap goes through selectItem unless the listener reports it is blocked; selectItem updates the
 * selection, scrolls so a neighbouring item comes into view and notifies the listener.
 * setFilterType changes the selection from code and never calls the listener.
 */
package com.zaldezo.selfiecamera.filter.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.filter.FilterFactory;
import com.zaldezo.selfiecamera.filter.adapter.FilterThumbAdapter;
import com.zaldezo.selfiecamera.filter.model.FilterItem;
import com.zaldezo.selfiecamera.ui.ItemClickSupport;

public class FilterListLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private FilterThumbAdapter adapter;
    private int filterType;
    private FilterListener listener;


    public FilterListLayout(Context context) {
        super(context);
        initView();
    }

    public FilterListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FilterListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        // With attachToRoot true, the inflated views become children of this layout and the
        // returned view is this layout.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.ui_layout_fiter_list, this, true);
        recyclerView = (RecyclerView) v.findViewById(R.id.filter_list_view);
        setupList();
    }

    /**
     * The adapter guard means repeat calls only rerun smoothScrollToPosition; the layout manager, adapter and click
     * listener are set up once.
     */
    public void setupList() {
        if (adapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            FilterFactory factory = new FilterFactory(getContext());
            adapter = new FilterThumbAdapter(getContext(), factory.loadFilterItems());
            // During construction filterType is still 0, which matches the adapter's default, so
            // this call changes nothing.
            adapter.setSelectedPosition(filterType);
            recyclerView.setAdapter(adapter);
            ItemClickSupport.from(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, int position, View v) {
                    // A null listener never blocks. While isBlocked returns true, taps leave the
                    // selection and the listener alone.
                    if (listener == null || !listener.isBlocked()) {
                        selectItem(position);
                    }

                }
            });
        }
        // Runs on every call, so a repeat call scrolls back to the current filter.
        recyclerView.smoothScrollToPosition(filterType);
    }

    public void setFilterType(int filterType) {
        // Setting the current type again does nothing, including no scroll.
        if (this.filterType != filterType) {
            this.filterType = filterType;
            if (adapter != null) {
                adapter.setSelectedPosition(filterType);
                // For types above 2, scrollToPosition gets filterType - 2; for example, type 7 gives 5.
                if (this.filterType > 2) {
                    recyclerView.scrollToPosition(this.filterType - 2);
                }
            }
        }
    }

    private void selectItem(int position) {
        // Rejects positions outside the list and a tap on the item already chosen; in either case
        // the listener is not called. With 10 items, position 10 fails the bound.
        if (position >= 0 && position <= adapter.getItemCount() - 1 && this.filterType != position) {
            this.filterType = position;
            adapter.setSelectedPosition(position);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Example: if items 3 to 7 are visible in a list of 12, tapping 4 scrolls to 3 and
            // tapping 6 scrolls to 7, while tapping 5 does not scroll.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // For the first or second visible item, smoothScrollToPosition gets the item before it, unless the choice
            // is item 0.
            if (firstVisibleItem + 1 == position || firstVisibleItem == position) {
                if (position >= 1) {
                    recyclerView.smoothScrollToPosition(position - 1);
                }

            } else if (lastVisibleItem - 1 == position ||lastVisibleItem == position) {
                // For the last or next-to-last visible item, smoothScrollToPosition gets the item after it, unless the
                // last visible item already ends the list.
                if (lastVisibleItem < adapter.getItemCount() - 1) {
                    recyclerView.smoothScrollToPosition(position + 1);
                }
            }
            if (listener != null) {
                // The listener is called only after filterType and the adapter selection have both
                // been updated.
                listener.onFilterSelected(adapter.getItem(position));
            }
        }
    }

    public void setFilterListener(FilterListener listener) {
        this.listener = listener;
    }


    /**
     * Callback for the host: isBlocked is checked on each tap before anything changes, and
     * onFilterSelected receives the item chosen by a tap.
     */
    public interface FilterListener {
        void onFilterSelected(FilterItem item);
        boolean isBlocked();
    }

}

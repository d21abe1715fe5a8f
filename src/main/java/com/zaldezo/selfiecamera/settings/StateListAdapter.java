/*
 * Adapts a fixed list of ListState rows to a ListView and also serves as that list's item-click
 * listener, so a screen passes the same object to setAdapter and setOnItemClickListener. getView
 * redraws each row from its current state. A screen changes a state's flag or checkedName and then
 * calls notifyDataSetChanged to refresh the rows.
 */
package com.zaldezo.selfiecamera.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.state.ListState;
import com.zaldezo.selfiecamera.state.SettingsState;
import com.zaldezo.selfiecamera.state.ToggleState;

import java.util.List;

/**
 * list_item_subtitle rows for the settings layout, built from state models: a toggle row shows
 * its state as the subtitle, and the row named checkedName shows the check mark. Each row handles
 * its own click.
 */
class StateListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final Context context;
    private final List<ListState> rows;
    // Name of the row showing the check mark; null for none.
    String checkedName;

    StateListAdapter(Context context, List<ListState> rows) {
        this.context = context;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ListState getItem(int i) {
        return rows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, since the row list never changes after construction.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused. Both the subtitle and the check image get their visibility set
        // on every call, so a reused view never keeps another row's subtitle or mark.
        View rowView = view != null ? view
                : LayoutInflater.from(context).inflate(R.layout.list_item_subtitle, null);
        ListState state = rows.get(i);
        ((TextView) rowView.findViewById(R.id.title_text)).setText(state.getTitle());
        TextView detail = (TextView) rowView.findViewById(R.id.detail_text);
        if (state instanceof ToggleState) {
            detail.setText(((ToggleState) state).getFlag() ? R.string.setting_on : R.string.off);
            detail.setVisibility(View.VISIBLE);
        } else {
            detail.setVisibility(View.GONE);
        }
        // Only SettingsState rows can carry the mark. A null checkedName matches no row, because
        // equals(null) is false.
        boolean checked = state instanceof SettingsState
                && ((SettingsState) state).getName().equals(checkedName);
        rowView.findViewById(R.id.list_item_image).setVisibility(checked ? View.VISIBLE : View.GONE);
        return rowView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A row with no listener ignores clicks.
        AdapterView.OnItemClickListener listener = rows.get(i).getItemClickListener();
        if (listener != null) {
            listener.onItemClick(adapterView, view, i, l);
        }
    }
}

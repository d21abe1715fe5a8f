/*
 * Shows a titled list of strings in a dialog and reports the tapped row's position to a listener
 * the caller supplies. The constructor copies the array into a list and records the preselected
 * index. onCreate inflates the layout, then reads getTitle into the title view and binds a
 * StringListAdapter. The title must therefore be set before the dialog is first shown. Each row's
 * checkbox is checked only at the preselected index.
 */
package com.zaldezo.selfiecamera.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldezo.selfiecamera.R;

import java.util.ArrayList;

public class DateFormatDialog extends BaseDialog {

	private DialogInterface.OnClickListener listener;

	private ListView listView;

	private ArrayList<String> items;

	private int selectedIndex;

	public DateFormatDialog(Context context, String[] items, int selectedIndex, DialogInterface.OnClickListener listener) {
		super(context);

		// Copying into a new list means later writes to the caller's array do not change the rows;
		// a null array throws NullPointerException in the loop.
		ArrayList<String> lists = new ArrayList<String>();
		for (String item : items) {
			lists.add(item);
		}
		this.items = lists;
		this.selectedIndex = selectedIndex;

		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_format_dialog);

		setupViews();
	}

	private void setupViews() {
		setupTitle();
		setupList();
	}

	private void setupTitle() {
		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		titleView.setText(getTitle());
	}

	private void setupList() {
		listView = (ListView) findViewById(R.id.date_fomat_list);
		// The adapter gets the copied list, while the checkbox state comes from the outer dialog's
		// selectedIndex.
		StringListAdapter adapter = new StringListAdapter(items, getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (DateFormatDialog.this.listener != null) {
					// The dialog is passed as the DialogInterface and the position as which, so
					// the listener can dismiss it; a tap by itself neither closes the dialog nor
					// moves the check.
					listener.onClick(DateFormatDialog.this, position);
				}
			}
		});
		// Scrolls the list so the preselected row is in view when the dialog opens.
		listView.setSelection(selectedIndex);
	}

	private class StringListAdapter extends BaseAdapter {
		private ArrayList<String> items;

		private Context context;

		public StringListAdapter(ArrayList<String> items, Context context) {
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Returns 0 on null, although the constructor always supplies a list.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView titleView;
			public CheckBox checkBox;
		}

		/**
		 * A recycled row carries its ViewHolder as a tag from its first inflation, so the
		 * findViewById lookups run once per row view rather than on every bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			View view = convertView;
			if (convertView == null) {
				RelativeLayout rowView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.date_format_list_item, null);
				TextView titleView = (TextView) rowView.findViewById(R.id.list_item_title);
				CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.list_item_checkbox);

				holder = new ViewHolder();
				holder.titleView = titleView;
				holder.checkBox = checkBox;
				rowView.setTag(holder);
				view = rowView;
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String label = items.get(position);
			holder.titleView.setText(label);
			// Only the row whose position equals selectedIndex is checked; because selectedIndex
			// is fixed at construction, the check stays on that row.
			holder.checkBox.setChecked(position == selectedIndex);

			return view;
		}
	};

}

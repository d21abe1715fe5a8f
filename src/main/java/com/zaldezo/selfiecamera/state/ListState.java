/*
 * Holds a list row's title, an enabled flag and an item click listener. enabled starts true and
 * has no setter here, and the listener field is protected so subclasses can assign it directly.
 */
package com.zaldezo.selfiecamera.state;

import android.widget.AdapterView;

public class ListState {

	private String title;
	private boolean enabled = true;

	protected AdapterView.OnItemClickListener itemClickListener;

	public ListState() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public AdapterView.OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

}

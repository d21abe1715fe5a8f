/*
 * Extends a list row with a name, an index, a visibility flag and a checked flag. visible starts
 * true, and checked can be set but has no getter in this class.
 */
package com.zaldezo.selfiecamera.state;

public class SettingsState extends ListState {

	private String name;

	private boolean visible = true;

	private boolean checked;

	private int index;

	public SettingsState() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

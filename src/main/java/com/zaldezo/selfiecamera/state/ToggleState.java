/*
 * Adds a boolean flag, with a getter and setter, to a settings row.
 */
package com.zaldezo.selfiecamera.state;

public class ToggleState extends SettingsState {

	private boolean flag;

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

}

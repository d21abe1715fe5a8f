/*
 * Shared dialog base: it applies the transparent dialog style, stops touches outside from closing
 * the dialog, and keeps a title string that subclasses read and show themselves.
 */
package com.zaldezo.selfiecamera.dialog;

import android.app.Dialog;
import android.content.Context;

import com.zaldezo.selfiecamera.R;

public class BaseDialog extends Dialog {

	private String title;

	public BaseDialog(Context context) {
		super(context, R.style.dialog_theme_transparent);

		setCanceledOnTouchOutside(false);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Only stores the string; the dialog's own window title is left unchanged.
		this.title = title;
	}

}

/*
 * A LinearLayout that inflates reshoot, cancel and confirm image buttons and passes each click,
 * with the clicked view, to one ConfirmListener set through setCameraConfirmListener. Clicks made
 * while no listener is set are ignored.
 */
package com.zaldezo.selfiecamera.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldezo.selfiecamera.R;

public class CameraConfirmLayout extends LinearLayout {

	public interface ConfirmListener {
		void onReshot(View confirmView);

		void onCancel(View confirmView);

		void onConfirm(View confirmView);
	}

	private ConfirmListener listener;
	private ImageView reshotButton;
	private ImageView cancelButton;
	private ImageView confirmButton;

	public CameraConfirmLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CameraConfirmLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// attachToRoot true adds the inflated children directly to this layout, which is what lets
		// the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.ui_camera_confirm, this,
				true);

		reshotButton = (ImageView) findViewById(R.id.reshot);
		cancelButton = (ImageView) findViewById(R.id.cancel);
		confirmButton = (ImageView) findViewById(R.id.confirm);

		reshotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener field is read when the click happens, so a later call to
				// setCameraConfirmListener takes effect for all three buttons without rewiring
				// them.
				if (listener != null) {
					listener.onReshot(v);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel(v);
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onConfirm(v);
				}
			}
		});

	}

	/**
	 * Passing null detaches the listener, and after that clicks are dropped.
	 */
	public void setCameraConfirmListener(ConfirmListener listener) {
		this.listener = listener;
	}

}

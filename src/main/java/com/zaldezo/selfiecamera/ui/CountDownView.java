/*
 * Shows a countdown in a TextView, one number per second, and calls a CountDownFinishedListener
 * when it reaches zero. It can also flash a short message that hides itself after half a second.
 * Both rely on a private Handler bound to the thread that creates the view: MSG_TICK lowers
 * remaining by one and schedules the next tick, and MSG_HIDE hides the view. The TextView is
 * looked up in onFinishInflate, so the view must be inflated from a layout before start or
 * showMessage is called.
 */
package com.zaldezo.selfiecamera.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldezo.selfiecamera.R;

public class CountDownView extends FrameLayout {
	private TextView secondsText;
	private int remaining = 0;
	private Animation countAnimation;
	private final Handler handler = new TickHandler();
	private CountDownFinishedListener finishedListener;

	private static final int MSG_TICK = 1;
	private static final int MSG_HIDE = 2;

	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		countAnimation = AnimationUtils.loadAnimation(context,
				R.anim.count_down_anim);
		// setFillAfter keeps the animation's final frame on the text after each run.
		countAnimation.setFillAfter(true);
	}

	public boolean isRunning() {
		return (remaining > 0);
	}

	/**
	 * Each call shows one value and schedules the next tick 1000 ms later. For example, start(3)
	 * shows 3, 2 and 1, and about 3 s after start it hides the view and calls onFinished.
	 */
	private void showCount(int count) {
		remaining = count;
		// At 0 no further tick is scheduled, which ends the chain; finishedListener must be set by
		// this point because it is called without a check.
		if (count == 0) {
			setVisibility(View.INVISIBLE);
			finishedListener.onFinished();
		} else {
			String strCount = String.format(
					getResources().getConfiguration().locale, "%d", count);
			secondsText.setText(strCount);
			countAnimation.reset();
			secondsText.clearAnimation();
			secondsText.startAnimation(countAnimation);
			handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		secondsText = (TextView) findViewById(R.id.remaining_seconds);
		Typeface robotoLight = Typeface.createFromAsset(this.getContext()
				.getAssets(), "Roboto-Light.ttf");
		secondsText.setTypeface(robotoLight);
	};

	public void setCountDownFinishedListener(
			CountDownFinishedListener finishedListener) {
		this.finishedListener = finishedListener;
	}

	public void start(int seconds) {
		// Zero or a negative number is only logged: nothing is shown and the listener is not
		// called.
		if (seconds <= 0) {
			Log.w("CAM_CountDownView", "Invalid input for countdown timer: "
					+ seconds + " seconds");
		} else {
			setVisibility(View.VISIBLE);
			showCount(seconds);
		}
	}

	public void stop() {
		// stop does nothing when no count is running; it cancels only pending ticks, not MSG_HIDE,
		// and it does not call the finished listener.
		if (remaining > 0) {
			remaining = 0;
			handler.removeMessages(MSG_TICK);
			setVisibility(View.GONE);
		}
	}

	public void showMessage(String msg) {
		if (msg != null) {
			setVisibility(View.VISIBLE);
			secondsText.setText(msg);
			countAnimation.reset();
			secondsText.clearAnimation();
			secondsText.startAnimation(countAnimation);
			// Removing any earlier MSG_HIDE restarts the 500 ms timer, so each new message stays
			// visible for the full half second.
			handler.removeMessages(MSG_HIDE);
			handler.sendEmptyMessageDelayed(MSG_HIDE, 500);
		}
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	public interface CountDownFinishedListener {
		public void onFinished();
	}

	private class TickHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// A tick reads remaining when it is delivered, so the value shown next depends on any
			// change made since it was scheduled.
			if (msg.what == MSG_TICK) {
				showCount(remaining - 1);
			} else if (msg.what == MSG_HIDE) {
				hide();
			}
		}
	}
}

/*
 * Turns a horizontal SeekBar vertical by swapping width and height when measuring and when the
 * size changes, and by rotating the canvas -90° before drawing, so the maximum sits at the top.
 * Touch handling is done here, mapping the touch's y position to progress. The change listener is
 * kept here and called from setProgressInternal, which setProgress also uses with fromUser set to
 * false.
 */
package com.zaldezo.selfiecamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	// The listener is kept here instead of being passed to SeekBar
	private OnSeekBarChangeListener progressListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int ow, int oh) {
		// With the values swapped, the superclass lays itself out as a horizontal bar whose length
		// is this view's height.
		super.onSizeChanged(h, w, oh, ow);
	}

	@Override
	protected final synchronized void onMeasure(int ow, int oh) {
		// Measures with the specs swapped and then swaps the result, so the bar's length becomes
		// this view's height.
		super.onMeasure(oh, ow);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected final void onDraw(Canvas c) {
		// After the translate and the rotation, a point (x,y) of the horizontal bar lands at (y,
		// height-x), which puts x=0 at the bottom and x=height at the top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public final void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// The listener is not passed to the superclass, so only this class's own code calls it.
		progressListener = l;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled()) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// y is measured from the top, so progress is inverted; for example, max 100, height
			// 400 and a touch at y=100 give 100-25=75, and values out of range are clamped in
			// setProgressInternal.
			setProgressInternal(getMax()
					- (int) (getMax() * e.getY() / getHeight()), true);
			if (progressListener != null) {
				progressListener.onStartTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressInternal(getMax()
					- (int) (getMax() * e.getY() / getHeight()), true);
			break;
		case MotionEvent.ACTION_UP:
			setProgressInternal(getMax()
					- (int) (getMax() * e.getY() / getHeight()), true);
			if (progressListener != null) {
				progressListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel ends tracking without changing progress.
			if (progressListener != null) {
				progressListener.onStopTrackingTouch(this);
			}
			break;
		}
		// While enabled, every touch is consumed, including actions not listed above.
		return true;
	}

	public final void setProgressInternal(int mProgress, boolean isUser) {
		// Clamps to 0..max; for example, -5 becomes 0 and max+10 becomes max.
		int p = mProgress < 0 ? 0 : mProgress;
		p = mProgress > getMax() ? getMax() : p;
		// The listener hears only real changes, and it hears them before the base value is
		// updated, so getProgress inside the callback still returns the old value.
		if (p != getProgress() && progressListener != null) {
			progressListener.onProgressChanged(this, p, isUser);
		}
		super.setProgress(p);
		// Runs the swapped onSizeChanged again with the current size, so the superclass lays the
		// bar out again after the change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public final void setProgress(int mProgress) {
		setProgressInternal(mProgress, false);
	}
}

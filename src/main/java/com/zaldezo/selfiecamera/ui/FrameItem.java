/*
 * Draws a frame around the picture by compositing two bitmaps: a mask drawn scaled at the canvas
 * center, then a frame bitmap drawn with SRC_OUT so that it shows only where the mask left the
 * canvas transparent. Setting the layer loads a color frame bitmap and recycles the previous one,
 * and release recycles both bitmaps. draw, loadFrame and release all lock FrameItem.class, so
 * recycling never overlaps a draw made through draw. updateMatrix is empty, so only matrix
 * positions the frame bitmap.
 */
package com.zaldezo.selfiecamera.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.zaldezo.selfiecamera.util.BitmapUtil;

/**
 * use to draw frame
 * 
 */
public class FrameItem extends BaseItem {

	public FrameItem() {
		// Frames start enabled here even though the field defaults to false; loadFrame does
		// nothing while enabled is false.
		enabled = true;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	@Override
	public void draw(Canvas canvas) {
		synchronized (FrameItem.class) {
			if (enabled) {
				// frameScale 0.9 makes the mask span 90% of the canvas width.
				drawMask(canvas, matrix, paint, frameScale);
			}
		}
	}

	/**
	 * Using porter duff xfer mode to draw outside region of transparent
	 */
	public void drawMask(Canvas canvas, Matrix matrix, Paint paint, float scale) {
		if (!enabled || !BitmapUtil.isBitmapUsable(maskBitmap)) {
			return;
		} else {

			// prepare for drawing frame
			if (BitmapUtil.isBitmapUsable(maskBitmap)) {
				// The factor makes the mask's width equal to scale times the canvas width; for
				// example, a 1000 px canvas, a 500 px mask and scale 0.9 give 1.8, so the mask is
				// drawn 900 px wide and centered.
				drawBitmapScaled(maskBitmap, canvas, paint, canvas.getWidth()
						* scale / maskBitmap.getWidth());
			}
			// drawbitmap outside region
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
			if (BitmapUtil.isBitmapUsable(frameBitmap)) {
				drawBitmapFit(frameBitmap, canvas, paint);
			}
			// The paint is shared, so the next mask must draw without the transfer mode.
			paint.setXfermode(null);
		}
	}

	protected void drawBitmapScaled(Bitmap sourceBitmap, Canvas canvas,
			Paint paint, float scale) {
		Matrix tempMatrix = new Matrix();
		float cx = canvas.getWidth() / 2;
		float cy = canvas.getHeight() / 2;
		// The bitmap's center is moved to the canvas center first and then scaled about that
		// point, so it stays centered; the halves use integer division.
		tempMatrix.postTranslate(cx - sourceBitmap.getWidth() / 2, cy
				- sourceBitmap.getHeight() / 2);
		tempMatrix.postScale(scale, scale, cx, cy);
		// A failed draw is swallowed, and the canvas is left as it was.
		try {
			canvas.drawBitmap(sourceBitmap, tempMatrix, paint);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the bitmap into the item square, scaled so that the square fills
	 * the canvas width
	 */
	protected void drawBitmapFit(Bitmap bitmap, Canvas canvas, Paint paint) {
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		// The square's side is the larger of previewSize and itemSize. fitScale stretches its
		// mapped width to the canvas width, and the second mapRect finds its offset. For example,
		// with an identity matrix, a side of 640 and a 1080 px canvas, fitScale is 1.6875 and the
		// square covers 0 to 1080.
		int longerEdge = Math.max(previewSize, itemSize);
		RectF dst = new RectF(0, 0, longerEdge, longerEdge);
		Matrix tempMatrix = new Matrix(matrix);
		RectF mappedDst = new RectF();
		tempMatrix.mapRect(mappedDst, dst);
		float fitScale = canvas.getWidth()
				/ Math.abs(mappedDst.left - mappedDst.right);
		tempMatrix.postScale(fitScale, fitScale);
		tempMatrix.mapRect(mappedDst, dst);
		
		canvas.save();
		// Translating by the mapped top-left puts the fitted square's corner at the canvas origin,
		// since the translate applies after tempMatrix.
		canvas.translate(-mappedDst.left, -mappedDst.top);
		canvas.concat(tempMatrix);
		try {
			canvas.drawBitmap(bitmap, src, dst, paint);
		} catch (Exception e) {
		}
		canvas.restore();
	}

	/**
	 * generate color frame
	 */
	protected void loadFrame(int frameResId) {

		// While disabled, no bitmap is loaded and any previous frame bitmap is kept.
		if (!enabled) {
			return;
		}
		synchronized (FrameItem.class) {
			// release previous
			if (BitmapUtil.isBitmapUsable(this.frameBitmap)) {
				frameBitmap.recycle();
				frameBitmap = null;
			}
			frameBitmap = BitmapUtil.createColorBitmap(frameResId);
		}
	}

	@Override
	public void setLayer(int layer) {
		super.setLayer(layer);
		// The layer value is also stored as the frame resource id and passed to loadFrame as the
		// id for createColorBitmap.
		this.frameResId = layer;
		loadFrame(layer);
	}

	@Override
	void updateMatrix() {

	}

	@Override
	public void release() {
		synchronized (FrameItem.class) {
			if (BitmapUtil.isBitmapUsable(frameBitmap)) {
				frameBitmap.recycle();
				frameBitmap = null;
				Log.e("", "mFrameBitmap is recycled:");
			}
			if (BitmapUtil.isBitmapUsable(maskBitmap)) {
				maskBitmap.recycle();
				maskBitmap = null;
				Log.e("", "mMaskBitmap is recycled:");
			}
		}
	}

	protected float frameScale = 0.9f;

	private Paint paint;

	protected Bitmap frameBitmap;

	protected Bitmap maskBitmap;

	protected boolean enabled = false;

	protected int frameResId = -1;

	private int mode = 1;

}

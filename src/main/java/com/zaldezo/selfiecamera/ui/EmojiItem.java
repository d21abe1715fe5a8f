/*
 * Draws one emoji bitmap, chosen by its code, through drawMatrix, with a rounded outline overlay
 * while selected. Bitmaps and their decode options are kept in static maps shared by every
 * EmojiItem. getBitmap returns a cached bitmap that is still usable, or else decodes the resource
 * that AdConfig maps the code to and caches it. clearCache recycles every cached bitmap.
 * updateMatrix builds drawMatrix from matrix plus a scale and offset that fit the preview, and
 * draw and drawOverlay both paint through it.
 */
package com.zaldezo.selfiecamera.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.zaldezo.apps.AdConfig;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.util.BitmapUtil;

import java.util.Iterator;
import java.util.Map;

public class EmojiItem extends DensityItem {

	/**
	 * Keyed by emoji code and shared by every instance; entries stay until clearCache runs.
	 */
	private static ArrayMap<String, Bitmap> bitmapCache = new ArrayMap<>();

	private static ArrayMap<String, BitmapFactory.Options> optionsCache = new ArrayMap<>();

	private String emojiCode;

	public EmojiItem() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// context was already set by the DensityItem constructor, which runs before this body.
		paint.setColor((context.getResources().getColor(
				R.color.emoji_selected_color)));
		paint.setStyle(Paint.Style.FILL);
	}

	public static void clearCache() {
		Iterator<Map.Entry<String, Bitmap>> iter = bitmapCache.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			Bitmap bitmap = entry.getValue();
			if (BitmapUtil.isBitmapUsable(bitmap)) {
				// Recycling frees the pixel memory at once; items keep no reference of their own,
				// because draw fetches the bitmap through getBitmap on every call.
				bitmap.recycle();
			}
		}
		bitmapCache.clear();
		optionsCache.clear();
		Log.e("EmojiItem", "Emoji Bitmap Cache destory");
	}

	public Bitmap getBitmap(String emojiCode) {

		Bitmap bitmap = getCachedBitmap(emojiCode);

		// A missing or unusable entry triggers a reload, and only a usable result is stored, so a
		// failed decode is tried again on the next call.
		if (!BitmapUtil.isBitmapUsable(bitmap)) {
			bitmap = loadBitmap(emojiCode);
			if (BitmapUtil.isBitmapUsable(bitmap)) {
				cacheBitmap(emojiCode, bitmap);
			}
		}

		return bitmap;
	}

	protected Bitmap getCachedBitmap(String emojiCode) {
		return bitmapCache.get(emojiCode);
	}

	protected void cacheBitmap(String emojiCode, Bitmap bitmap) {
		if (BitmapUtil.isBitmapUsable(bitmap)) {
			Log.e("EmojiItem", "Add Emoji Bitmap To Cache!");
			bitmapCache.put(emojiCode, bitmap);
		}
	}

	protected Bitmap loadBitmap(String emojiCode) {
		Log.e("EmojiItem", "Get Emoji Bitmap From Disk!");
		int resId = AdConfig.getResourceId(context, emojiCode);

		Bitmap bitmap = null;
		// A resId of 0 or less gives no URI, so no decode happens and null is returned.
		Uri uri = resId > 0 ? AdConfig.getUri(context, resId) : null;

		if (uri != null) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = 1;
			try {
				bitmap = BitmapUtil.decodeUriWithRetry(context, uri, op, 1);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				try {
					bitmap = BitmapUtil.decodeUriWithRetry(context, uri, op, 2);
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					return bitmap;
				}
			}
			optionsCache.put(emojiCode, op);
		}

		return bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(drawMatrix);
		canvas.setDrawFilter(drawFilter);

		Bitmap bitmap = getBitmap(emojiCode);

		if (BitmapUtil.isBitmapUsable(bitmap)) {
			if (selected) {
				// The paint is shared with drawOverlay, so after a selected draw the rounded rect
				// there is drawn as an outline instead of a fill.
				paint.setStyle(Paint.Style.STROKE);
				// viewScale is the screen size of one item-space unit; for example, a 1080x1920
				// preview with previewSize 640 at scale 1 gives 3.0, so a 3 px stroke becomes 1
				// unit and stays 3 px on screen.
				float viewScale = (float) (Math.max(previewWidth, previewHeight)*scale)
						/ previewSize;
				paint.setStrokeWidth(strokeWidth / viewScale);
				canvas.drawBitmap(bitmap, 0, 0, paint);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
		canvas.restore();

	}

	@Override
	public void drawOverlay(Canvas canvas) {
		if (selected) {
			canvas.save();
			canvas.concat(drawMatrix);
			canvas.setDrawFilter(drawFilter);
			float viewScale = (float) (Math.max(previewWidth, previewHeight)*scale)
					/ previewSize;
			// The rect runs from corner a to corner c in item space; the radius is divided by
			// viewScale so that it keeps the same size on screen.
			canvas.drawRoundRect(new RectF(localPoints[0], localPoints[1],
					localPoints[4], localPoints[5]), cornerRadius / viewScale,
					cornerRadius / viewScale, paint);
			canvas.restore();
		}
	}

	@Override
	public void release() {
		synchronized (EmojiItem.class) {
		}
	}

	@Override
	public void updateMatrix() {

		drawMatrix = new Matrix(matrix);
		// Scale from the item size to the larger preview edge, then center
		// along the shorter edge
		float newScale = Math.max(previewWidth, previewHeight) * 1.0f / previewSize;
		Log.d("EmojiItem", "new scale "+newScale+" preview("+previewWidth+","+previewHeight+")"+"--"+previewSize);
		// For example, previewSize 640 and a 720x1280 preview give a scale of 2.0; because height
		// is larger, x is shifted by -(1280-720)/2 = -280, and integer division rounds an odd
		// difference toward zero.
		drawMatrix.postScale(newScale, newScale,0,0);
		if(previewWidth>previewHeight)
			drawMatrix.postTranslate(0, -(previewWidth-previewHeight)/2);
		else 
			drawMatrix.postTranslate(-(previewHeight-previewWidth)/2,0);
			
		// Keeps mappedPoints in drawMatrix coordinates, matching what contains tests against.
		drawMatrix.mapPoints(mappedPoints, localPoints);
	}

	private Paint paint;;
}

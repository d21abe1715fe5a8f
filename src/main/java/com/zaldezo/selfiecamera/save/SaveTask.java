/*
 * Saves the fully processed photo as a JPEG in the public DCIM/Camera folder on a background
 * thread. ImageProcessor builds the bitmap, optionally watermarked, and it is written under a name
 * from ImageFileNamer. On success, EXIF is copied, analytics and options are recorded, the Uri is
 * stored in the PhotoState and the CaptureListener is notified.
 */
package com.zaldezo.selfiecamera.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CaptureListener;
import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.ImageFileNamer;
import com.zaldezo.selfiecamera.util.MediaUtils;

import java.io.File;
import java.util.Calendar;

public class SaveTask extends AsyncTask<Void, Void, Uri> {
	private final boolean showWatermark;
	private final Context context;
	private final CaptureListener callback;
	private PhotoState params;

	public SaveTask(Context context, PhotoState params, boolean showWatermark, CaptureListener callback) {
		this.context = context;
		this.callback = callback;
		this.showWatermark = showWatermark;
		this.params = params;
	}

	/**
	 * Calls processImage with canUseCache false, so the first decode is full resolution and only
	 * failed attempts shrink it. Returns null when cancelled, when no bitmap is produced, or when
	 * writing fails.
	 */
	protected Uri saveImage(Void... input) {
		File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
				+ File.separator + "Camera");
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		String fileName = ImageFileNamer.getInstance().formatFileName(Calendar.getInstance().getTimeInMillis()) + ".jpg";
		File outputFile = new File(outDir, fileName);
		if (!isCancelled()) {
			ImageProcessor processor = new ImageProcessor(context, params);
			Bitmap bitmap = processor.processImage(false, showWatermark);
			if (isCancelled()) {
				return null;
			}
			if (bitmap != null) {
				// Size is captured before the bitmap is recycled, for the Size analytic.
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				Uri result = BitmapUtil.saveBitmapToFile(bitmap, outputFile);
				BitmapUtil.recycleBitmap(bitmap);
				if (result != null) {
					processor.writeExif(result);
					logSaveInfo();
					saveSettings();
					AnalyticsTracker.sendEvent(context, "Save",
							"Size", bitmapWidth + ":" + bitmapHeight);
					SharedPrefs.incrementShareTimes(context);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Unlike the Instagram export, Ratio here is the camera's ratioX:ratioY.
	 */
	private void logSaveInfo() {
		CameraProperties properties = params.cameraProperties;
		String ratio = properties.getRatioX() + ":"
				+ properties.getRatioY();
		String cameraType = properties.getCameraFacing().toString();
		AnalyticsTracker.sendEvent(context, "Save", "Ratio", ratio);
		AnalyticsTracker.sendEvent(context, "Save", "CameraType", cameraType);
		AnalyticsTracker.sendEvent(context, "Save", "WaterMark", showWatermark ? "Show" : "Hide");
		String[] filterNames = context.getResources().getStringArray(R.array.filter_names);
		AnalyticsTracker.sendEvent(context, "Save", "FilterType",
				filterNames[properties.getFilterIndex()]);
		AnalyticsTracker.sendEvent(context, "Save", "Smooth", properties.getSmooth() ? "Smooth" : "Normal");
		AnalyticsTracker.sendEvent(context, "Save", "DarkCorner", properties.getDarkCorner() ? "DarkCorner" : "Normal");
		AnalyticsTracker.sendEvent(context, "Save", "Exposure", "" + Math.ceil(properties.getExposure()));
		AnalyticsTracker.sendEvent(context, "Save", "CountDown", "" + properties.getCountDown());
	}

	private void saveSettings() {
		SharedPrefs.putBoolean(context, "UseSmooth", params.cameraProperties.getSmooth());
		SharedPrefs.putInt(context, "EffectFilter", params.cameraProperties.getFilterIndex());
		SharedPrefs.putBoolean(context, "UseDarkCorner", params.cameraProperties.getDarkCorner());
		SharedPrefs.putInt(context, "RatioX", params.cameraProperties.getRatioX());
		SharedPrefs.putInt(context, "RatioY", params.cameraProperties.getRatioY());
	}

	protected void onResult(Uri result) {
		if (isCancelled()) {
			if (callback != null) {
				callback.onCancel();
			}
		} else {
			if (result == null) {
				if (callback != null) {
					callback.onFailure();
				}
			} else {
				// The Uri is stored in the shared PhotoState before scanning and notifying, so the
				// listener can read it there. Every callback use is null-checked, so the task can
				// run without a listener.
				params.capturedPhotoUri = result;
				MediaUtils.scanMedia(context, result);
				if (callback != null) {
					callback.onSuccess(result);
				}
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected Uri doInBackground(Void[] objects) {
		return saveImage(objects);
	}

	@Override
	protected void onPostExecute(Uri result) {
		onResult(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (callback != null) {
			callback.onCancel();
		}
	}
}

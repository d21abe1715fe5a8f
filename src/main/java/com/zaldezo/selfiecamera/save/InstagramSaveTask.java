/*
 * Exports the photo shown in the shared ImageItem as a JPEG on a background thread and reports the
 * outcome to a CaptureListener. The target size is the cached photo size reshaped to the view's
 * aspect ratio. A blank bitmap of that size is handed to the ImageItem, then written to a
 * timestamped file. On success, EXIF is copied through ImageProcessor, the share count is
 * increased, analytics are sent and the options are stored.
 */
package com.zaldezo.selfiecamera.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.apps.FileUtils;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CaptureListener;
import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.media.ImagesManager;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.ui.ImageItem;
import com.zaldezo.selfiecamera.ui.ItemHolder;
import com.zaldezo.selfiecamera.util.AppContext;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.CachedImageInfo;
import com.zaldezo.selfiecamera.util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstagramSaveTask extends AsyncTask<Void, Void, Uri> {
	private Context context;
	private CaptureListener callback;
	private final ErrorLogger logger = new ErrorLogger(AppContext.getInstance().getContext());
	/**
	 * Size of the preview view; sets the export's aspect ratio and is reported as the Ratio
	 * analytic.
	 */
	private int viewWidth;
	private int viewHeight;
	private PhotoState params;

	public InstagramSaveTask(Context context, int width, int height, PhotoState params, CaptureListener callback) {
		this.context = context;
		this.callback = callback;
		this.viewWidth = width;
		this.viewHeight = height;
		this.params = params;
	}

	/**
	 * Returns the saved file's Uri, or null when cancelled, when no size is cached, or when all
	 * three attempts fail. loadSizeFactor divides both sides with integer division: 3000×4000
	 * becomes 1500×2000, then 750×1000.
	 */
	protected Uri saveImage(Void... input) {
		if (isCancelled()) {
			return null;
		}
		CachedImageInfo resultSize = computeTargetSize();
		if (resultSize == null) {
			return null;
		}
		int loadSizeFactor = 1;
		Bitmap bitmap = null;
		// Up to three attempts, halving the output size after each failure
		for (int sizeStep = 0; sizeStep < 3; sizeStep++) {
			try {
				if (isCancelled()) {
					return null;
				}
				bitmap = Bitmap.createBitmap(resultSize.getWidth() / loadSizeFactor,
						resultSize.getHeight() / loadSizeFactor,
						Bitmap.Config.ARGB_8888);
				// Each cancel check after allocation recycles the bitmap first, since returning
				// drops the only reference to it.
				if (isCancelled()) {
					BitmapUtil.recycleBitmap(bitmap);
					return null;
				}
				long startTime = System.currentTimeMillis();
				// setImage receives the blank bitmap and the photo state; the bitmap saved below
				// is that same object, so it holds whatever this call put into it.
				ItemHolder.getInstance().getImageItem().setImage(bitmap, params);
				long setBitmapEndTime = System.currentTimeMillis();
				Log.d("InstagramSave", "export image used:" + (setBitmapEndTime - startTime) + "ms");
				if (isCancelled()) {
					BitmapUtil.recycleBitmap(bitmap);
					return null;
				}
				ImageProcessor processor = new ImageProcessor(context, params);
				if (isCancelled()) {
					BitmapUtil.recycleBitmap(bitmap);
					return null;
				}
				File outputFile = createOutputFile();
				// Dimensions are read before the bitmap is recycled because the Size analytic
				// needs them.
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				Uri uri = BitmapUtil.saveBitmapToFile(bitmap, outputFile);
				BitmapUtil.recycleBitmap(bitmap);
				long endTime = System.currentTimeMillis();
				Log.d("InstagramSave", "write to file used:" + (endTime - setBitmapEndTime) + "ms");
				if (uri != null) {
					processor.writeExif(uri);
					SharedPrefs.incrementShareTimes(context);
					logSaveInfo();
					saveSettings();
					AnalyticsTracker.sendEvent(context, "InstagramSave", "Size", bitmapWidth
							+ ":" + bitmapHeight);
				}
				return uri;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				BitmapUtil.recycleBitmap(bitmap);
				System.gc();

				// The third failure is reported as a crash and the loop ends with null, which
				// onResult turns into onFailure.
				if (sizeStep >= 2) {
					ErrorLogger.reportCrashAsync(context, e, false);
				} else {
					loadSizeFactor *= 2;
					logger.logMessage("Instagram save out of memory, try with sampleSizeFactor:" + loadSizeFactor);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BitmapUtil.recycleBitmap(bitmap);
				System.gc();
				if (sizeStep >= 2) {
					ErrorLogger.reportCrashAsync(context, e, false);
				} else {
					loadSizeFactor *= 2;
					logger.logMessage("Instagram save exception found, try with sampleSizeFactor:" + loadSizeFactor);
				}
			}
		}
		return null;
	}

	/**
	 * Sends one InstagramSave event per option. Ratio is the view size, not the camera ratio.
	 * Exposure is rounded up and sent as a double string, so 0.4 becomes "1.0".
	 */
	private void logSaveInfo() {
		CameraProperties properties = params.cameraProperties;
		String ratio = viewWidth + ":" + viewHeight;
		String cameraType = properties.getCameraFacing().toString();
		AnalyticsTracker.sendEvent(context, "InstagramSave",
				"Ratio", ratio);
		AnalyticsTracker.sendEvent(context, "InstagramSave",
				"CameraType", cameraType);
		boolean showWatermark = SharedPrefs.getBoolean(context, "WaterMark", true);
		AnalyticsTracker.sendEvent(context, "InstagramSave", "WaterMark",
				showWatermark ? "Show" : "Hide");
		String[] filterNames = context.getResources().getStringArray(R.array.filter_names);
		// The filter index must be a valid position in filter_names.
		AnalyticsTracker.sendEvent(context, "InstagramSave", "FilterType",
				filterNames[properties.getFilterIndex()]);
		AnalyticsTracker.sendEvent(context, "InstagramSave", "Smooth",
				properties.getSmooth() ? "Smooth" : "Normal");
		AnalyticsTracker.sendEvent(context, "InstagramSave", "DarkCorner",
				properties.getDarkCorner() ? "DarkCorner" : "Normal");
		AnalyticsTracker.sendEvent(context, "InstagramSave",
				"Exposure", "" + Math.ceil(properties.getExposure()));
		AnalyticsTracker.sendEvent(context, "InstagramSave", "CountDown",
				"" + properties.getCountDown());
	}

	/**
	 * Stores the options used for this export under the same preference keys that SaveTask writes.
	 */
	private void saveSettings() {
		SharedPrefs.putBoolean(context, "UseSmooth",
				params.cameraProperties.getSmooth());
		SharedPrefs.putInt(context, "EffectFilter",
				params.cameraProperties.getFilterIndex());
		SharedPrefs.putBoolean(context, "UseDarkCorner",
				params.cameraProperties.getDarkCorner());
		SharedPrefs.putInt(context, "RatioX",
				params.cameraProperties.getRatioX());
		SharedPrefs.putInt(context, "RatioY",
				params.cameraProperties.getRatioY());
	}

	private File createOutputFile() {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String curTime = timeFormat.format(new Date());
		File dir = FileUtils.getOutputDirectory(context);
		return new File(dir, "LoveSelfie" + curTime + ".jpg");
	}

	/**
	 * Keeps one side of the cached size and derives the other from the view ratio. Scale mode 1
	 * keeps the height; any other mode keeps the width. For a 3000×4000 photo in a 1080×1080 view,
	 * mode 1 gives 4000×4000 and other modes give 3000×3000.
	 */
	private CachedImageInfo computeTargetSize() {
		ImagesManager im = ImagesManager.getInstance();
		CachedImageInfo imageSize = im.getImageSize(context, params.photoName);
		if (imageSize == null) {
			return null;
		} else {
			ImageItem imageItem = ItemHolder.getInstance().getImageItem();
			int imageWidth = imageSize.getWidth();
			int imageHeight = imageSize.getHeight();
			// Adjust one side so the result keeps the view's aspect ratio
			if (imageItem.getScaleMode() == 1) {
				imageWidth = viewWidth * imageHeight / viewHeight;
			} else {
				imageHeight = viewHeight * imageWidth / viewWidth;
			}
			return new CachedImageInfo(imageWidth, imageHeight);
		}
	}

	/**
	 * Runs on the UI thread after doInBackground. A non-null Uri is passed to MediaUtils.scanMedia
	 * before the listener hears of success.
	 */
	protected void onResult(Uri result) {
		if (!isCancelled()) {
			if (result == null) {
				callback.onFailure();
			} else {
				MediaUtils.scanMedia(context, result);
				callback.onSuccess(result);
			}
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
		if (callback !=null) {
			callback.onCancel();
		}
	}
}

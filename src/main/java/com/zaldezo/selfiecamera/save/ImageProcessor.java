/*
 * Turns a captured photo into the final bitmap to save, and copies its EXIF tags onto the saved
 * file. processImage decodes the photo named in the PhotoState. Snapshots are then only mirrored;
 * other photos run through a GPU filter with rotation and flip. Every photo is then cropped to the
 * camera ratio and can be watermarked; the crop and watermark steps recycle the bitmap they
 * replace. If an attempt fails, it is retried with a coarser decode. writeExif runs after the
 * bitmap has been written and reads the same photo name.
 */
package com.zaldezo.selfiecamera.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.zaldezo.apps.DensityUtil;
import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.apps.UriUtils;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraFacing;
import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.exif.ExifReader;
import com.zaldezo.selfiecamera.filter.FilterFactory;
import com.zaldezo.selfiecamera.media.ImagesManager;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.util.AppContext;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.CachedImageInfo;
import com.zaldezo.selfiecamera.util.ImageRotation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageException;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class ImageProcessor {
	/**
	 * Supplies the photo name, camera properties and snapshot flag to every step, including
	 * writeExif.
	 */
	private PhotoState request;
	ErrorLogger logger;

	private Context context;

	public ImageProcessor(Context context, PhotoState request) {
		this.context = context;
		logger = new ErrorLogger(context);
		this.request = request;
	}

	/**
	 * Returns the processed bitmap, or null if the photo can't be decoded or all three attempts
	 * fail; the caller owns the result. Without the cache, the attempts decode with inSampleSize
	 * 1, 2 and 4. With canUseCache, the first sample size comes from the cached image size
	 * measured against the screen width.
	 */
	public Bitmap processImage(boolean canUseCache, boolean withWaterMark) {
		Bitmap bitmap = null;
		int sizeFactor = 1;
		// Up to three attempts, doubling the sample size after each failure
		for (int i = 0; i < 3; i++) {
			try {
				ProcessParams data = new ProcessParams();
				data.properties = request.cameraProperties;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1 * sizeFactor;
				long loadStartTime = System.currentTimeMillis();
				ImagesManager im = ImagesManager.getInstance();
				data.exifData = im.getImageExif(context, request.photoName);
				if (canUseCache) {
					// Overrides the sample size set above; sizeFactor still multiplies it, so each
					// retry shrinks further.
					setSampleSize(sizeFactor, options);
				}
				bitmap = im.decodeImage(context, request.photoName, options);
				long loadEndTime = System.currentTimeMillis();
				Log.d("ImageProcess",
						"load image with sample " + options.inSampleSize + " used:"
								+ (loadEndTime - loadStartTime) + "ms");
				logger.logMessage("load image with sample "
						+ options.inSampleSize + " used:"
						+ (loadEndTime - loadStartTime) + "ms");
				// A null decode returns at once without using the remaining attempts.
				if (bitmap == null) {
					return null;
				}
				long filterStartTime;
				// Snapshots skip the filter and are mirrored only when MirrorMode is off; the
				// preference defaults to on. filterStartTime is set on every branch, so the crop
				// timing always measures from the end of the previous step.
				if (request.snapshot) {
					if (!SharedPrefs.getBoolean(context, "MirrorMode", true)) {
						bitmap = BitmapUtil.flipBitmap(bitmap,
								0);
						filterStartTime = System.currentTimeMillis();
						Log.d("ImageProcessor", "reverse image used:" + (filterStartTime - loadEndTime) + "ms");
						logger.logMessage("reverse image used:" + (filterStartTime - loadEndTime) + "ms");
					} else {
						filterStartTime = loadEndTime;
					}
				} else {
					bitmap = applyFilter(bitmap, data);
					filterStartTime = System.currentTimeMillis();
					Log.d("ImageProcessor", "filter image used:" + (filterStartTime - loadEndTime) + "ms");
					logger.logMessage("filter image used:" + (filterStartTime - loadEndTime) + "ms");
				}
				bitmap = cropToRatio(bitmap, data);
				long cropEndTime = System.currentTimeMillis();
				Log.d("ImageProcessor", "resize image used:" + (cropEndTime - filterStartTime) + "ms");
				logger.logMessage("resize image used:" + (cropEndTime - filterStartTime) + "ms");
				if (withWaterMark) {
					bitmap = addWatermark(bitmap);
					long watermarkEndTime = System.currentTimeMillis();
					Log.d("ImageProcessor", "add water mark used:" + (watermarkEndTime - cropEndTime) + "ms");
					logger.logMessage("add water mark used:" + (watermarkEndTime - cropEndTime) + "ms");
				}
				return bitmap;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// Frees the partial bitmap before the next, smaller attempt. After the last attempt
				// the loop ends and null is returned below.
				BitmapUtil.recycleBitmap(bitmap);
				System.gc();
				// sizeFactor goes 1, 2, 4; the third failure is reported instead of retried.
				if (i < 2) {
					sizeFactor *= 2;
					logger.logMessage("Out of memory, try with sampleSizeFactor:" + sizeFactor);
				} else {
					logger.logThrowable(e, false);
					ErrorLogger.reportCrashAsync(context, e, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BitmapUtil.recycleBitmap(bitmap);
				System.gc();
				if (i < 2) {
					sizeFactor *= 2;
					logger.logThrowable(e, false);
					logger.logMessage("exception found, try with sampleSizeFactor:" + sizeFactor);
				} else {
					logger.logThrowable(e, false);
					ErrorLogger.reportCrashAsync(context, e, false);
				}
			}
		}
		return null;
	}

	/**
	 * Passes the cached pixel size to BitmapUtil, which picks a factor for the screen width, and
	 * multiplies that factor by sizeFactor. If no size is cached or the calculation throws, it
	 * uses twice sizeFactor instead, giving 2, 4 and 8 over the three attempts.
	 */
	private void setSampleSize(int sizeFactor, BitmapFactory.Options options) {
		ImagesManager im = ImagesManager.getInstance();
		CachedImageInfo cachedImageSize = im.getImageSize(context, request.photoName);
		if (cachedImageSize != null) {
			try {
				BitmapFactory.Options verOptions = new BitmapFactory.Options();
				verOptions.outWidth = cachedImageSize.getWidth();
				verOptions.outHeight = cachedImageSize.getHeight();
				options.inSampleSize = BitmapUtil.getSampleSize(verOptions, DensityUtil.getScreenWidth(context), -1) * sizeFactor;
			} catch (Exception e) {
				options.inSampleSize = sizeFactor * 2;
			}
		} else {
			options.inSampleSize = sizeFactor * 2;
		}
	}

	/**
	 * Trims rows equally from top and bottom so that height equals width × ratioY / ratioX; the
	 * width never changes. For example, 1080×1920 at 3:4 gives resultHeight 1080 / 0.75 = 1440 and
	 * y = 240, keeping rows 240–1679. A bitmap that is already that short or shorter (y ≤ 0) is
	 * returned untouched.
	 */
	private Bitmap cropToRatio(Bitmap bitmap, ProcessParams params) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int resultHeight = (int) (bitmapWidth / (params.properties.getRatioX() * 1.0f / params.properties.getRatioY()));
		int y = (bitmapHeight - resultHeight) / 2;
		if (y > 0) {
			Bitmap clippedBitmap = Bitmap.createBitmap(bitmap, 0, y,
					bitmapWidth, resultHeight);
			// createBitmap can return the source itself, and recycling it then would destroy the
			// result.
			if (clippedBitmap != bitmap) {
				BitmapUtil.recycleBitmap(bitmap);
			}
			bitmap = clippedBitmap;
		}
		return bitmap;
	}

	/**
	 * Renders the bitmap through a filter built from the camera properties, keeping the input's
	 * width and height. The rotation read from the saved file's orientation is applied in the same
	 * GPU pass.
	 */
	private Bitmap applyFilter(Bitmap bitmap, ProcessParams params) throws GPUImageException {
		Context applicationContext = AppContext.getInstance().getContext();
		GPUImage gpuImage = new GPUImage(applicationContext);
		gpuImage.setImage(bitmap, true);
		CameraProperties cameraProperties = params.properties;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		FilterFactory factory = new FilterFactory(context);
		gpuImage.setFilter(factory.createFilter(
				cameraProperties.getFilterIndex(),
				width, height,
				cameraProperties.getDarkCorner(),
				cameraProperties.getSmooth(),
				params.properties.getExposure(),
				false));
		ImagesManager im = ImagesManager.getInstance();
		File imageFile = im.getImageFile(context, request.photoName);
		int orientation = ImageRotation.getRotation(imageFile.getAbsolutePath());
		boolean shouldFlipHorizontal = false;
		// Mirrored front camera shots are flipped along the axis that matches the rotation
		boolean shouldFlipVertical = SharedPrefs.getBoolean(context, "MirrorMode", true)
				&& cameraProperties.getCameraFacing() == CameraFacing.FRONT_CAMERA;
		// Mirroring applies only to front-camera shots with MirrorMode on. For such a shot at
		// orientation 90 or 270 the flip stays vertical; at 0 or 180 it moves to horizontal. When
		// mirroring doesn't apply, both flags stay false.
		if (orientation % 180 == 0) {
			shouldFlipHorizontal = shouldFlipVertical;
			shouldFlipVertical = false;
		}
		gpuImage.setRotation(Rotation.fromInt(orientation), shouldFlipHorizontal, shouldFlipVertical);
		return gpuImage.getBitmapWithFilterApplied(width, height);
	}

	/**
	 * Copies the bitmap onto a new ARGB_8888 bitmap, recycles the input, and stamps the watermark
	 * in the bottom-right corner. The mark's box is 80 × 70 dp scaled by bitmap width / screen
	 * width; a 2160-pixel photo on a 1080-pixel screen gives ratio 2, which doubles its pixel
	 * size. Callers must use only the returned bitmap.
	 */
	public Bitmap addWatermark(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		float ratio = bitmap.getWidth() * 1.0f / DensityUtil.getScreenWidth(context);

		Bitmap resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(pfd);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, new Matrix(), paint);
		BitmapUtil.recycleBitmap(bitmap);

		RectF watermarkRect = new RectF();
		watermarkRect.set(0, 0, DensityUtil.dpToPx(context, 80.0f) * ratio, ratio * DensityUtil.dpToPx(context, 70.0f));
		Bitmap watermarkBitmap = BitmapUtil.decodeResource(context.getResources(),
				R.drawable.watermark);
		// The whole drawable is stretched into the scaled box, so the drawable's own pixel size
		// doesn't affect where or how large the mark is drawn.
		Rect imageRect = new Rect(0, 0, watermarkBitmap.getWidth(),
				watermarkBitmap.getHeight());
		float left = (bitmapWidth - watermarkRect.width());
		float top = (bitmapHeight - watermarkRect.height());
		canvas.drawBitmap(watermarkBitmap, imageRect, new RectF(left, top,
				bitmapWidth, bitmapHeight), paint);
		BitmapUtil.recycleBitmap(watermarkBitmap);
		return resultBitmap;
	}

	/**
	 * Sets DateTime to the current time in EXIF's colon format. Copies flash, GPS, make, model and
	 * white balance from the original photo, each only when present. Any Throwable, including a
	 * null reader, is printed and swallowed, so a failure here never fails the save.
	 */
	public void writeExif(Uri uri) {
		try {
			ExifReader exifData = ImagesManager.getInstance().getImageExif(context, request.photoName);
			ExifInterface exif = new ExifInterface(UriUtils.getRealPath(context, uri));
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			exif.setAttribute("DateTime", fmt.format(new Date()));
			if (exifData.getTagValue(ExifReader.FLASH) != null) {
				exif.setAttribute("Flash", exifData.getTagValue(ExifReader.FLASH));
			}
			if (exifData.getTagValue(ExifReader.GPS_LATITUDE) != null) {
				exif.setAttribute("GPSLatitude", exifData.getTagValue(ExifReader.GPS_LATITUDE));
			}
			if (exifData.getTagValue(ExifReader.GPS_LATITUDE_REF) != null) {
				exif.setAttribute("GPSLatitudeRef", exifData.getTagValue(ExifReader.GPS_LATITUDE_REF));
			}
			if (exifData.getTagValue(ExifReader.GPS_LONGITUDE) != null) {
				exif.setAttribute("GPSLongitude", exifData.getTagValue(ExifReader.GPS_LONGITUDE));
			}
			if (exifData.getTagValue(ExifReader.GPS_LONGITUDE_REF) != null) {
				exif.setAttribute("GPSLongitudeRef", exifData.getTagValue(ExifReader.GPS_LONGITUDE_REF));
			}
			if (exifData.getTagValue(ExifReader.MAKE) != null) {
				exif.setAttribute("Make", exifData.getTagValue(ExifReader.MAKE));
			}
			if (exifData.getTagValue(ExifReader.MODEL) != null) {
				exif.setAttribute("Model", exifData.getTagValue(ExifReader.MODEL));
			}
			if (exifData.getTagValue(ExifReader.WHITE_BALANCE) != null) {
				exif.setAttribute("WhiteBalance", exifData.getTagValue(ExifReader.WHITE_BALANCE));
			}
			exif.saveAttributes();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Bundles the camera properties and EXIF reader for one attempt, handed to the filter and crop
	 * steps.
	 */
	private static class ProcessParams {
		CameraProperties properties;
		ExifReader exifData;
	}

}

/*
 * Saves a processed capture in the background and reports the outcome to a listener.
 * doInBackground renders the image through ImageProcessor. With no destination it shrinks the
 * image and puts it in an inline-data intent; otherwise it writes a full-quality JPEG to the
 * destination URI, adds EXIF data and sends capture analytics. onPostExecute then sets the
 * activity result and calls onSuccess, onFailure or onCancel.
 */
package com.zaldezo.selfiecamera.save;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.analytics.AnalyticsTracker;
import com.zaldezo.selfiecamera.camera.CaptureListener;
import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.state.PhotoState;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Asynchronous task for saving an image to storage
 */
public class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held weakly so a pending save does not keep a finished activity in memory; every use checks
     * it for null.
     */
    private final WeakReference<Activity> activityRef;
    private Uri outputUri;
    /**
     * Filled only on the inline path and read by onPostExecute to set the activity result.
     */
    private Intent resultIntent;
    private PhotoState camera;
    private final boolean showWatermark;
    private final CaptureListener callback;

    public SaveImageTask(Activity activity, Uri destination, boolean showWatermark, PhotoState camera,
                         CaptureListener callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.outputUri = destination;
        this.showWatermark = showWatermark;
        this.camera = camera;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Cancellation is checked before processing, after it, before opening the output and after
        // writing, so a cancelled task returns false at the next check.
        if (isCancelled()) {
            return false;
        }
        Activity activity = activityRef.get();
        if (null == activity) {
            return false;
        }

        ImageProcessor imageProcessor = new ImageProcessor(activity, camera);

        Bitmap bitmap = imageProcessor.processImage(false, showWatermark);

        if (isCancelled()) {
            return false;
        }

        if (null != bitmap) {
            // Dimensions are read now because the bitmap is recycled before the Size analytics
            // event uses them.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            if (null == outputUri) {
                // no destination: hand back a downscaled copy inline
                int maxNumOfPixels = 50 * 1024;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The options carry only the bitmap's size, as input for a sample size against a
                // limit of 50 * 1024 = 51,200 pixels.
                opts.outWidth = w;
                opts.outHeight = h;
                int sampleSize = BitmapUtil.getSampleSize(opts, -1, maxNumOfPixels);
                // The sample size becomes a uniform scale factor: for example, a sample size of 4
                // gives 0.25, shrinking each side to a quarter.
                float newRatio = 1f / sampleSize;

                Bitmap resized = BitmapUtil.scaleBitmapUniform(bitmap, newRatio);
                // The full-size bitmap is recycled once the scaled copy exists, and only the copy
                // goes into the intent.
                BitmapUtil.recycleBitmap(bitmap);
                bitmap = resized;

                resultIntent = new Intent("inline-data");
                resultIntent.putExtra("data", bitmap);
                return true;
            } else {
                boolean success = false;
                ByteArrayOutputStream baos = null;
                OutputStream imageFileOS = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // Compressed into memory at quality 100 first, so the bitmap can be recycled
                    // before the destination stream is opened.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, /*out*/baos);
                    BitmapUtil.recycleBitmap(bitmap);
                    bitmap = null;

                    if (isCancelled()) {
                        return false;
                    }

                    ContentResolver cr = activity.getContentResolver();
                    imageFileOS = cr.openOutputStream(outputUri);
                    // The whole JPEG is written in one call; success is set only if no IOException
                    // occurs.
                    imageFileOS.write(baos.toByteArray());

                    success = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Each stream is closed in its own try, so a close failure on one still lets
                    // the other close.
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != imageFileOS) {
                        try {
                            imageFileOS.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A cancel that arrives after the write skips the EXIF data, analytics and the
                // share counter.
                if (isCancelled()) {
                    return false;
                }
                if (success) {
                    imageProcessor.writeExif(outputUri);
                    trackCaptureSettings();

                    AnalyticsTracker.sendEvent(activity, "Capture", "Size", w + ":" + h);

                    SharedPrefs.incrementShareTimes(activity);
                    return true;
                }
            }
        }

        return false;
    }

    private void trackCaptureSettings() {
        Context ctx = activityRef.get();
        if (ctx == null) { return; }

        CameraProperties cameraParams = camera.cameraProperties;

        String ratio = cameraParams.getRatioX() + ":" + cameraParams.getRatioY();
        String cameraType = cameraParams.getCameraFacing().toString();

        AnalyticsTracker.sendEvent(ctx, "Capture", "Ratio", ratio);
        AnalyticsTracker.sendEvent(ctx, "Capture", "CameraType", cameraType);
        AnalyticsTracker.sendEvent(ctx, "Capture", "WaterMark", showWatermark ? "Show" : "Hide");

        String[] filtersName = ctx.getResources().getStringArray(R.array.filter_names);
        // The filter index must be a valid position in the filter_names array.
        AnalyticsTracker.sendEvent(ctx, "Capture", "FilterType", filtersName[cameraParams.getFilterIndex()]);

        AnalyticsTracker.sendEvent(ctx, "Capture", "Smooth", cameraParams.getSmooth() ? "Smooth" : "Normal");
        AnalyticsTracker.sendEvent(ctx, "Capture", "DarkCorner", cameraParams.getDarkCorner() ? "DarkCorner" : "Normal");
        // Math.ceil returns a double, so an exposure of 1.2 is sent as the label 2.0.
        AnalyticsTracker.sendEvent(ctx, "Capture", "Exposure", Math.ceil(cameraParams.getExposure()) + "");
        AnalyticsTracker.sendEvent(ctx, "Capture", "CountDown", cameraParams.getCountDown() + "");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On cancel the listener gets onCancel only, and no activity result is set.
        if (isCancelled()) {
            if (null != callback) {
                callback.onCancel();
            }
            return;
        }
        if (!result) {
            if (null != callback) {
                callback.onFailure();
            }
        } else {
            Activity activity = activityRef.get();
            if (null != activity) {
                // A saved file is scanned into the media store; the inline path instead returns
                // the intent holding the bitmap.
                if (null != outputUri) {
                    MediaUtils.scanMedia(activity, outputUri);
                    activity.setResult(Activity.RESULT_OK);
                } else {
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                }
            }
            if (null != callback) {
                // Called whether or not the activity still exists; outputUri is null on the inline
                // path.
                callback.onSuccess(outputUri);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (null != callback) {
            callback.onCancel();
        }
    }
}

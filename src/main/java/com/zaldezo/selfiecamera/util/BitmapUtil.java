/*
 * Decodes, resizes, flips, blurs, creates and saves Android Bitmaps through static helpers.
 * Resource decoding reads the image bounds first, derives inSampleSize through getSampleSize and
 * calculateSampleSize, then decodes the pixels. URI decoding goes through decodeUri, which turns
 * I/O, permission and null-pointer failures into null. decodeUriWithRetry wraps it to coarsen
 * sampling after an OutOfMemoryError. Many helpers print what they catch and return null rather
 * than throw, so callers should test results, for example with isBitmapUsable.
 */
package com.zaldezo.selfiecamera.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.util.Log;

import com.zaldezo.stackblur.StackBlur;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * bitmap utils
 */

public class BitmapUtil {

    /* BEGIN: Load from resource policy */

    public static int getSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        final int sampleSize = calculateSampleSize(options, minSideLength, maxNumOfPixels);
        final int kThreshold = 8;
        // Samples up to 8 are rounded up to a power of two, so 3 gives 4 and 5 gives 8, and a
        // value of 0 or less gives 1; larger samples round up to a multiple of 8, so 9 gives 16
        // and 17 gives 24.
        if (sampleSize <= kThreshold) {
            int power = 1;
            while (power < sampleSize) {
                power = power << 1;
            }
            return power;
        } else {
            return (sampleSize + kThreshold - 1) / kThreshold * kThreshold;
        }
    }

    /**
     * A maxNumOfPixels of -1 gives lowerBound 1 and a minSideLength of -1 gives upperBound 128;
     * with both -1 the result is 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is ceil(sqrt(w*h/maxNumOfPixels)); for 4000x3000 and maxNumOfPixels 1000000
        // that is ceil(3.46) = 4.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // upperBound uses minSideLength against both sides; for 4000x3000 and minSideLength 1000 it
        // is min(4, 3) = 3.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // When the side rule would sample less than the pixel cap needs, the cap wins: in the
        // examples above 3 is below 4, so 4 is returned. An image smaller than minSideLength gives
        // upperBound 0, so lowerBound is returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            // With a side limit set, this is the largest factor that still keeps both sides at
            // least minSideLength.
            return upperBound;
        }
    }

    /**
     * load bitmap from resId
     *
     * @param minSideLength  -1 to ignore the side length when computing inSampleSize
     * @param maxNumOfPixels -1 to ignore the pixel count when computing inSampleSize
     */
    public static Bitmap decodeSampledResource(Context context, int resId, int minSideLength, int maxNumOfPixels) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels and returns
        // null; calculateSampleSize reads those fields.
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream inputStream = context.getResources().openRawResource(resId);
        BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Calculate inSampleSize
        inputStream = context.getResources().openRawResource(resId);
        // Cleared before decoding, because with it still set decodeStream would again return only
        // bounds and a null bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = getSampleSize(options, minSideLength, maxNumOfPixels);

        // Decode bitmap with inSampleSize set
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /* END: Load from resource policy */


    /* BEGIN: Bitmap compress */


    public static byte[] toJpegBytes(final Bitmap bitmap) {
        // Quality 100 is the highest JPEG setting; the whole encoded image is held in memory.
        return compressToBytes(bitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    public static byte[] compressToBytes(final Bitmap bitmap, Bitmap.CompressFormat format, final int quality) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * scale bitmap
     */
    public static Bitmap scaleBitmap(final Bitmap bitmap, final float scaleWidth, final float scaleHeight) {
        // Null or recycled input gives null instead of throwing.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        final float newWidth = bitmap.getWidth() * scaleWidth;
        final float newHeight = bitmap.getHeight() * scaleHeight;
        // Sizes truncate toward zero, so a 1001-pixel width at scale 0.5 gives 500.5 and then 500;
        // a result of 0 in either direction makes createBitmap throw.
        final Bitmap newBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(newBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        final Matrix matrix = new Matrix();
        // The source is scaled by the same factors and drawn from the origin, so it fills the new
        // bitmap; the draw filter and paint flags turn on smoothing while resampling.
        matrix.postScale(scaleWidth, scaleHeight);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, matrix, paint);
        return newBitmap;
    }

    public static Bitmap scaleBitmapUniform(final Bitmap bitmap, final float scale) {
        return scaleBitmap(bitmap, scale, scale);
    }


    public static Bitmap flipBitmap(final Bitmap src, final int direction) {
        Bitmap result = src;
        // Any other direction returns src itself rather than a copy, so the result and src can be
        // the same object.
        if (direction == FlipDirection.HORIZONTAL || direction == FlipDirection.VERTICAL) {
            Matrix matrix = new Matrix();
            switch (direction) {
                case FlipDirection.HORIZONTAL:
                    matrix.postScale(-1, 1);   //left-right
                    // Mirroring about x = 0 sends pixels to negative x, and the translation brings
                    // them back: x 10 in a 100-wide image maps to -10, then to 90. The vertical
                    // case does the same with the height.
                    matrix.postTranslate(src.getWidth(), 0);
                    break;
                case FlipDirection.VERTICAL:
                    matrix.postScale(1, -1);   //top-bottom
                    matrix.postTranslate(0, src.getHeight());
                    break;
                default:
                    break;
            }
            // The copy has the source size but is ARGB_8888 whatever the source config.
            result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(src, matrix, paint);
        }
        return result;
    }

    /**
     * Private, so callers outside this class pass the raw values 0 and 1 to flipBitmap.
     */
    private static class FlipDirection {
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;
    }

    /**
     * Recycle a Bitmap if it is not recycled yet.
     */
    public static void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Whether the bitmap is non-null and not recycled.
     */
    public static boolean isBitmapUsable(final Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * 根据URI加载图片
     */
    public static Bitmap decodeUri(final Context context, final Uri uri, final BitmapFactory.Options options) {
        InputStream input = null;

        Bitmap bitmap = null;

        Log.e("ImageUtils", "LoadBitmap");

        // A missing file, a read failure, a NullPointerException and denied access each give null;
        // other exceptions and errors such as OutOfMemoryError reach the caller, which
        // decodeUriWithRetry relies on.
        try {
            input = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }


    @SuppressWarnings("UnusedAssignment")
    public static Bitmap decodeUriWithRetry(final Context context, final Uri uri, final BitmapFactory.Options options,
                                            int retry) {
        Bitmap bitmap = null;
        do {
            try {
                bitmap = decodeUri(context, uri, options);
                // Null here means a failure other than memory, so the method returns at once
                // without retrying.
                if (bitmap == null) {
                    return null;
                }
                break;
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
                // Each OOM doubles inSampleSize (0 counts as 1), so retry 2 can try samples s, 2s,
                // 4s; the caller's options are changed.
                options.inSampleSize = Math.max(1, options.inSampleSize) << 1;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            } catch (SecurityException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            retry--;
        } while (bitmap == null && retry >= 0);
        if (bitmap == null) {
            throw new OutOfMemoryError();
        } else {
            return bitmap;
        }
    }

    //处理OutOfMemoryError和NullPointerException
    public static Bitmap decodeResource(Resources resources, int resId) {
        Bitmap bitmap = null;
        // Any Throwable, OutOfMemoryError included, is printed and leaves a null result.
        try {
            bitmap = BitmapFactory.decodeResource(resources, resId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        StackBlur blur = new StackBlur(bitmap);
        // Exceptions from StackBlur.blur are printed and yield null; errors still propagate.
        try {
            return blur.blur(radius);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
        boolean pictureSuccess = true;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (Throwable e) {
            e.printStackTrace();
            pictureSuccess = false;
        }
        // Up to three allocation attempts are made, each retry preceded by two garbage-collection
        // requests; if the third also fails the result is null.
        if (bitmap == null || !pictureSuccess) {
            System.gc();
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
                pictureSuccess = true;
            } catch (Throwable e) {
                e.printStackTrace();
                pictureSuccess = false;
            }
        }
        if (bitmap == null || !pictureSuccess) {
            System.gc();
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap createColorBitmap(final int colorValue) {
        int width = 64;
        // A fixed 64 by 64 square filled with colorValue; null when allocation fails even after
        // createBitmapSafely's retries.
        Bitmap colorBitmap = BitmapUtil.createBitmapSafely(width, width, Bitmap.Config.ARGB_8888);
        if (!BitmapUtil.isBitmapUsable(colorBitmap)) {
            return null;
        }
        Canvas canvas = new Canvas(colorBitmap);
        canvas.drawColor(colorValue);
        return colorBitmap;
    }

    public static Uri saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            long t_time = System.currentTimeMillis();
            // FileOutputStream truncates an existing file, so its previous contents are replaced
            // by the new JPEG.
            fos = new FileOutputStream(file);
            // Output is buffered in 2 MiB; the flush before close writes the remaining JPEG bytes
            // through to fos.
            bos = new BufferedOutputStream(fos, 2 * 1024 * 1024);
            // Encoding is JPEG at quality 100 whatever the file's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
            Log.d("BitmapUtil",
                    "save file " + file.getAbsolutePath() + " used:" + (System.currentTimeMillis() - t_time) + "ms");
            // Success returns a file-scheme Uri for the file; any exception is printed and the
            // method falls through to null.
            return Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

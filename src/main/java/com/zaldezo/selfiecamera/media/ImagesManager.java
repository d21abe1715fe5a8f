/*
 * Manages image files in the directory returned by FileUtils.getImageDirectory. It writes image
 * bytes under the image's label, decodes a file to a Bitmap, reads an image's size or EXIF data,
 * and clears the directory. Each method resolves the given name against that directory. The
 * reading methods return null when the named file does not exist. A shared instance is available
 * through getInstance.
 */
package com.zaldezo.selfiecamera.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.zaldezo.apps.FileUtils;
import com.zaldezo.selfiecamera.camera.CameraUtils;
import com.zaldezo.selfiecamera.model.ImageData;
import com.zaldezo.selfiecamera.exif.ExifReader;
import com.zaldezo.selfiecamera.util.BitmapUtil;
import com.zaldezo.selfiecamera.util.CachedImageInfo;

import java.io.File;
import java.io.IOException;

public class ImagesManager {
    private final String tag = "ImagesManager";

    /**
     * Holder idiom: INSTANCE is created by class initialization when getInstance first touches
     * InstanceHolder.
     */
    private static class InstanceHolder {
        private static ImagesManager INSTANCE = new ImagesManager();
    }

    public static synchronized ImagesManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public ImagesManager() {
    }

    /**
     * Save an image's bytes to the image directory.
     */
    public File saveImage(Context context, ImageData data) {
        // The file name is the image label, so two images with the same label resolve to the same
        // file.
        File result = getImageFile(context, data.getLabel());
        FileUtils.writeBytes(data.getData(), result);
        return result;
    }

    public File getImageFile(Context context, String path) {
        File cacheDir = FileUtils.getImageDirectory(context);
        return new File(cacheDir, path);
    }

    public Bitmap decodeImage(Context context, String path, BitmapFactory.Options options) {
        File cacheDir = FileUtils.getImageDirectory(context);
        File imageFile = new File(cacheDir, path);
        if (!imageFile.exists()) return null;
        return BitmapUtil.decodeUri(context, Uri.fromFile(imageFile), options);
    }

    public CachedImageInfo getImageSize(Context context, String path) {
        long now = System.currentTimeMillis();
        CachedImageInfo imageInfo = null;
        File cacheDir = FileUtils.getImageDirectory(context);
        File imageFile = new File(cacheDir, path);
        if (imageFile.exists()) {
            ExifReader reader = new ExifReader();
            try {
                reader.load(imageFile.getAbsolutePath());
                int width = reader.getInt(ExifReader.TAG_WIDTH);
                int height = reader.getInt(ExifReader.TAG_HEIGHT);
                int orientation = CameraUtils.getExifRotation(reader);
                // When the EXIF rotation is not a multiple of 180, width and height are swapped;
                // for example, a stored 4000x3000 image with rotation 90 gives 3000x4000.
                if (orientation % 180 != 0) {
                    imageInfo = new CachedImageInfo(height, width);
                } else {
                    imageInfo = new CachedImageInfo(width, height);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exif parser failed. Fallback to bitmap factory.
                try {
                    // inJustDecodeBounds reads only the size into outWidth and outHeight without
                    // allocating pixels. This path applies no rotation swap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                    imageInfo = new CachedImageInfo(options.outWidth, options.outHeight);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Timing is logged only when the file exists, and on both the EXIF path and the
            // fallback path.
            Log.d(tag, "search image size used:" + (System.currentTimeMillis() - now) + "ms");
        }
        return imageInfo;
    }

    public ExifReader getImageExif(Context context, String path) {
        long now = System.currentTimeMillis();
        ExifReader reader = null;
        File cacheDir = FileUtils.getImageDirectory(context);
        File imageFile = new File(cacheDir, path);
        if (imageFile.exists()) {
            reader = new ExifReader();
            try {
                reader.load(imageFile.getAbsolutePath());
                Log.d(tag, "search image exif used:" + (System.currentTimeMillis() - now) + "ms");
            } catch (IOException e) {
                e.printStackTrace();
                reader = null;
            }
        }
        return reader;
    }

    public void clearCache(Context context) {
        File cacheDir = FileUtils.getImageDirectory(context);
        FileUtils.clearDirectory(cacheDir);
    }
}

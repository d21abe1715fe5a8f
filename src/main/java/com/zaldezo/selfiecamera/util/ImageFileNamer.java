/*
 * Builds image file names from timestamps through a lazily created singleton whose date pattern
 * comes from a string resource, and offers static helpers for camera and display rotation. The
 * instance is created on the first getInstance call through the holder class, which reads
 * AppContext. AppContext.init must therefore run first, or holder initialization fails. Names
 * requested within the same second get a growing numeric suffix from the shared formatter, which
 * is guarded by a lock on it.
 */
package com.zaldezo.selfiecamera.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 生成文件名
 */
public class ImageFileNamer {

    private ImageFileNamer(Context context) {
        formatter = new DateNameFormatter(context.getString(R.string.image_file_name_format));
    }

    public static ImageFileNamer getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 根据camera id和屏幕的方向获取图片的Orientation
     */
    public static int computeCameraRotation(int cameraId, int displayRotation) {
        int rotation = 0;
        // -1 marks an unknown display rotation and yields 0.
        if (displayRotation != -1) {
            // cameraId indexes the camera info array directly, so it must lie within that array.
            Camera.CameraInfo cameraInfo = CameraManager.getInstance().getCameraInfo()[cameraId];
            int displayOrientation;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras subtract the display rotation and back cameras add it; the +360
                // keeps the front result non-negative. Sensor 270 with display 90 gives 180, and a
                // back sensor of 90 with display 90 also gives 180.
                displayOrientation = (cameraInfo.orientation - displayRotation + 360) % 360;
            } else {
                displayOrientation = (cameraInfo.orientation + displayRotation) % 360;
            }
            rotation = displayOrientation;
        }
        return rotation;
    }

    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        // Maps the Surface constants to degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    private final DateNameFormatter formatter;

    /**
     * 根据时间戳生成文件名
     */
    public String formatFileName(long date) {
        // SimpleDateFormat and the counter fields are not thread-safe, so concurrent calls are
        // serialized on the single formatter.
        synchronized (formatter) {
            return formatter.formatTimestamp(date);
        }
    }


    /**
     * Date based name formatter
     */
    private static class DateNameFormatter {

        private final SimpleDateFormat dateFormat;

        private int counter;

        private long lastTimeMillis;

        public DateNameFormatter(String format) {
            this.dateFormat = new SimpleDateFormat(format);
        }

        /**
         * 拍照或保存快速调用时,在同一秒内时间会相同
         */
        public String formatTimestamp(long timestamp) {
            Date date = new Date(timestamp);
            String name = dateFormat.format(date);
            // Compares whole seconds of the raw timestamps: 5100 gives the plain name and is
            // stored, 5400 adds _1, 5900 adds _2, and 6000 starts a new second with the plain name
            // and counter 0.
            if ((timestamp / 1000) == (lastTimeMillis / 1000)) { //在同一秒内
                counter++;
                name = name + "_" + counter;
            } else {
                lastTimeMillis = timestamp;
                counter = 0;
            }
            return name;
        }

    }


    private static class InstanceHolder {
        private static final ImageFileNamer instance;

        static {
            instance = new ImageFileNamer(AppContext.getInstance().getContext());
        }
    }

}

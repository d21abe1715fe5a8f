package com.zaldezo.selfiecamera.util;

import com.zaldezo.selfiecamera.camera.CameraUtils;
import com.zaldezo.selfiecamera.exif.ExifReader;

import java.io.IOException;

/**
 * Rotation of an image file from its EXIF data.
 */
public class ImageRotation {

    /**
     * The EXIF orientation of the JPEG file in degrees (0, 90, 180, 270); 0 when the file has none
     * or cannot be read.
     */
    public static int getRotation(String path) {
        ExifReader reader = new ExifReader();
        try {
            reader.load(path);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return CameraUtils.getExifRotation(reader);
    }
}

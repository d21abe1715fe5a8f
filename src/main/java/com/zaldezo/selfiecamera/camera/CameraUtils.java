package com.zaldezo.selfiecamera.camera;

import com.zaldezo.selfiecamera.exif.ExifInvalidFormatException;
import com.zaldezo.selfiecamera.exif.ExifReader;

/**
 * Camera helpers.
 */
public class CameraUtils {

    /**
     * Degrees the image must turn clockwise to stand upright, from the EXIF orientation: 0, 90,
     * 180 or 270. Without an orientation tag the image is taken as upright (0).
     */
    public static int getExifRotation(ExifReader reader) {
        try {
            // Only 3, 6 and 8 give a turn. The mirrored orientations and unknown values fall to 0,
            // so a flip is never reported.
            switch (reader.getInt(ExifReader.ORIENTATION)) {
                case 6:
                    return 90;
                case 3:
                    return 180;
                case 8:
                    return 270;
                default:
                    return 0;
            }
        } catch (ExifInvalidFormatException e) {
            // getInt throws when the tag is missing or is not an integer, and that case counts as
            // upright.
            return 0;
        }
    }
}

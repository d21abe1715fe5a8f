package com.zaldezo.selfiecamera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Test device parts: a camera whose real shot is a JPEG the test makes, and a renderer that
 * remembers the last filter it was handed (use with instrumentedPackages "jp.co.cyberagent").
 */
public class TestShadows {

    /** Camera whose takePicture hands {@link #picture} to the JPEG callback. */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        /**
         * Static, so every ShotCamera shares it; a test sets it before pressing the shutter.
         */
        public static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback runs: the shutter and raw callbacks are never called, and the
            // Camera argument is null.
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** The renderer stand-in, recording the filter of every setFilter call. */
    @Implements(GPUImage.class)
    public static class Renderer {
        /**
         * Static: this is the filter from the most recent setFilter on any GPUImage.
         */
        public static GPUImageFilter lastFilter;
        @RealObject
        private GPUImage real;

        @Implementation
        protected void setFilter(GPUImageFilter filter) {
            lastFilter = filter;
            // The @Direct reflector calls the real GPUImage.setFilter, so rendering still gets the
            // filter. Calling real.setFilter here would re-enter this shadow.
            reflector(Direct_.class, real).setFilter(filter);
        }

        @ForType(GPUImage.class)
        interface Direct_ {
            @Direct
            void setFilter(GPUImageFilter filter);
        }
    }

    /** The bitmap as a JPEG carrying the EXIF tags given as name, value pairs (no EXIF segment when none). */
    public static byte[] jpeg(Bitmap bitmap, String... tags) throws IOException {
        // ExifInterface here works on a file path, so the JPEG goes through a temp file rather
        // than staying in memory.
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (tags.length > 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // Tags come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
            // when reading the value of the last name.
            for (int i = 0; i < tags.length; i += 2) {
                exif.setAttribute(tags[i], tags[i + 1]);
            }
            // Rewrites the file with the tags, so the bytes read below include them.
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }
}

/*
 * Writes JPEGs under one file name into the app's image directory and checks the width and height
 * ImagesManager.getImageSize reports. EXIF orientation 6 swaps the stored 40x30 to 30x40,
 * orientation 3 keeps it, and a JPEG without EXIF falls back to its decoded 8x6 bounds.
 */
package com.zaldezo.selfiecamera.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.zaldezo.apps.FileUtils;
import com.zaldezo.selfiecamera.TestShadows;
import com.zaldezo.selfiecamera.util.CachedImageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imageSizeSwapsSidesAt90DegreesAndFallsBackToTheDecodedBounds() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        assertSize(30, 40, TestShadows.jpeg(bitmap, ExifInterface.TAG_ORIENTATION, "6",
                ExifInterface.TAG_PIXEL_X_DIMENSION, "40", ExifInterface.TAG_PIXEL_Y_DIMENSION, "30"));
        assertSize(40, 30, TestShadows.jpeg(bitmap, ExifInterface.TAG_ORIENTATION, "3",
                ExifInterface.TAG_PIXEL_X_DIMENSION, "40", ExifInterface.TAG_PIXEL_Y_DIMENSION, "30"));
        assertSize(8, 6, TestShadows.jpeg(bitmap));
    }

    private void assertSize(int width, int height, byte[] jpeg) throws Exception {
        // Each call overwrites the same file named shot, so the three cases run one after another
        // on one path.
        Files.write(new File(FileUtils.getImageDirectory(context), "shot").toPath(), jpeg);
        // The singleton finds the image by its file name alone.
        CachedImageInfo size = ImagesManager.getInstance().getImageSize(context, "shot");
        assertEquals(width, size.getWidth());
        assertEquals(height, size.getHeight());
    }
}

/*
 * Runs real shots through the camera screen with TestShadows.ShotCamera, whose static picture
 * field supplies the JPEG each shutter press returns. The @Before method stores the HighResolution
 * preference, launches and waits for the camera screen. capture sets the picture, presses the
 * shutter and returns the bitmap the preview shows. The tests check mirroring and cropping, the
 * saved file's EXIF and media scan broadcast, and the blur of the editor's background, using
 * halves pictures whose two colours meet at x = 150.
 */
package com.zaldezo.selfiecamera.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.zaldezo.apps.FileUtils;
import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.TestShadows;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.ui.ImageItem;
import com.zaldezo.selfiecamera.ui.ItemHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** A real shot of a picture the test makes, through the photo preview, Save and the Instagram editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestShadows.ShotCamera.class)
public class ImagePipelineTest {

    /**
     * Set by openCamera before each test.
     */
    private CameraActivity activity;

    @Before
    public void openCamera() throws Exception {
        AppLauncher.setUpDevice();
        // Written before the launch, so the value is already stored when the camera screen starts.
        SharedPrefs.putBoolean(RuntimeEnvironment.getApplication(), "HighResolution", true);
        activity = (CameraActivity) AppLauncher.launch(null);
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void capturedPhotoIsMirroredCroppedToTheRatioAndShown() throws Exception {
        // The ratio button is pressed before the shot, so the preview is expected to be square.
        activity.findViewById(R.id.btn_ratio).performClick();
        Bitmap shown = capture(halves(Color.RED, Color.BLUE));
        File[] cached = FileUtils.getImageDirectory(activity).listFiles();
        // The cached file must equal the camera's bytes exactly, so mirroring and cropping only
        // appear in what is shown.
        assertArrayEquals(TestShadows.ShotCamera.picture, Files.readAllBytes(cached[0].toPath()));
        assertEquals(shown.getWidth(), shown.getHeight());
        // Red was on the left and blue on the right; the shown photo is mirrored, so blue is at x
        // = 2 and red 3 px from the right edge, both at half height.
        assertEquals(Color.BLUE, near(shown.getPixel(2, shown.getHeight() / 2)));
        assertEquals(Color.RED, near(shown.getPixel(shown.getWidth() - 3, shown.getHeight() / 2)));
    }

    @Test
    public void saveWritesTheJpegWithTheCaptureExifAndScansItAndASecondSaveOnlyToasts() throws Exception {
        // These EXIF name/value pairs go into the shot's JPEG and must reach the saved file.
        capture(halves(Color.RED, Color.BLUE), ExifInterface.TAG_MAKE, "Maker", ExifInterface.TAG_MODEL, "M1",
                ExifInterface.TAG_GPS_LATITUDE_REF, "S", ExifInterface.TAG_WHITE_BALANCE, "1");
        activity.findViewById(R.id.btn_save).performClick();
        AppLauncher.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.saved_text), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, saved.length);
        ExifInterface exif = new ExifInterface(saved[0].getPath());
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("M1", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        // DATETIME was not passed in the shot, yet the saved file must have one.
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must be a media scan of the saved file's URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Uri.fromFile(saved[0]), broadcasts.get(broadcasts.size() - 1).getData());

        // Clearing the toasts ensures the text checked below comes from the second save.
        ShadowToast.reset();
        int sent = broadcasts.size();
        activity.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.saved_text), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved[0].getParentFile().listFiles().length);
        // The second save only toasts: still one file, and no new broadcast.
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void instagramEditorBackgroundIsReallyBlurred() throws Exception {
        // Black left half and white right half, so any blur shows as grey around the middle.
        capture(halves(Color.BLACK, Color.WHITE));
        // Clearing the holder keeps background() null until the editor creates its item.
        ItemHolder.getInstance().clearItems();
        activity.findViewById(R.id.btn_instagram).performClick();
        AppLauncher.idleUntil(() -> background() != null);
        Bitmap background = background();
        int middle = background.getWidth() / 2;
        int y = background.getHeight() / 2;
        // The columns 2 px left and 1 px right of the middle must be grey, red between 30 and 225;
        // an unblurred edge would give about 0 and 255.
        for (int x : new int[] {middle - 2, middle + 1}) {
            int red = Color.red(background.getPixel(x, y));
            assertTrue("blurred edge at " + x + ": " + red, red > 30 && red < 225);
        }
        // Near the two edges the halves stay apart: black plus white is about 255, so the sum must
        // exceed 200, whereas a flat grey of 100 on both sides would give 200 and fail.
        assertTrue(Color.red(background.getPixel(1, y)) + Color.red(background.getPixel(middle * 2 - 2, y)) > 200);
    }

    private Bitmap capture(Bitmap picture, String... exifTags) throws Exception {
        // Sets the static picture before the shutter press; exifTags are name/value pairs passed
        // on to TestShadows.jpeg.
        TestShadows.ShotCamera.picture = TestShadows.jpeg(picture, exifTags);
        activity.findViewById(R.id.btn_shutter).performClick();
        // Waits until the preview holds a BitmapDrawable, not just until the view exists.
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.photo_preview) != null
                && ((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable()).getBitmap();
    }

    /** A 300x400 picture, left half in one colour, right half in the other. */
    private static Bitmap halves(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // Covers x from 150 to 300, the right half.
        new Canvas(bitmap).drawRect(150, 0, 300, 400, paint);
        return bitmap;
    }

    /** The colour rounded to full channels, taking away JPEG noise. */
    private static int near(int color) {
        // Each channel becomes 0 below 128 and 255 from 128 up, for example 240 gives 1 * 255 =
        // 255 and 20 gives 0.
        return Color.rgb(Color.red(color) / 128 * 255, Color.green(color) / 128 * 255, Color.blue(color) / 128 * 255);
    }

    /** The editor's backdrop (ImageItem keeps it in a protected field). */
    private static Bitmap background() {
        ImageItem item = ItemHolder.getInstance().getImageItem();
        try {
            Field field = ImageItem.class.getDeclaredField("backgroundBitmap");
            field.setAccessible(true);
            // A missing item gives null, which the blur test's idleUntil waits past; a reflection
            // failure fails the test as an AssertionError.
            return item == null ? null : (Bitmap) field.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

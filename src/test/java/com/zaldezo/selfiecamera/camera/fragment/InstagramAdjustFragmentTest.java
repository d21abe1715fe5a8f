/*
 * Drives the 3:4 photo editor end to end in a Robolectric activity. openEditor captures a photo
 * through PhotoPreviewFragmentTest, overwrites the cached JPEG with solid red and presses the
 * Instagram button. The tests then read colours back by drawing the preview view into a bitmap.
 * The main test cycles background and fit modes, switches the frame ratio, drags and pinches with
 * synthetic MotionEvents, and checks the exported file and the ACTION_SEND intent; a second test
 * checks that back leaves the editor. Each test sets the activity field before any helper runs,
 * since every helper reads it.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaldezo.apps.FileUtils;
import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.ui.ImageItem;
import com.zaldezo.selfiecamera.ui.ItemEditorView;
import com.zaldezo.selfiecamera.ui.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The Instagram editor a 3:4 photo opens in; drawn natively so the preview's pixels can be read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstagramAdjustFragmentTest {

    /**
     * Set at the start of each test; openEditor, click and leftEdge all dereference it, so calling
     * them before that throws a NullPointerException.
     */
    private CameraActivity activity;

    /** Captures a 3:4 photo (made red, as GL draws nothing here) and opens it in the editor. */
    private ItemEditorView openEditor() throws Exception {
        PhotoPreviewFragmentTest.capture(activity);
        // Takes the first file of the image directory, so the capture is expected to have left
        // only its own photo there.
        File photo = FileUtils.getImageDirectory(activity).listFiles()[0];
        // Decoded only for its width and height; the red bitmap replaces the file's content at the
        // same size, so the editor still receives a 3:4 photo.
        Bitmap size = BitmapFactory.decodeFile(photo.getPath());
        Bitmap red = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Overwriting in place keeps the path the app cached, and quality 100 keeps the red near
        // pure, which reddish then accepts within its bounds.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        click(R.id.btn_instagram);
        // Loaded once the editor has applied its background and fit mode to the image.
        AppLauncher.idleUntil(() -> image() != null && image().getScaleMode() != 7);
        return activity.findViewById(R.id.image_edit_preview);
    }

    private ImageItem image() {
        return (ImageItem) ItemHolder.getInstance().getImageItem();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Advances the main looper's clock by 100 ms, so tasks posted with short delays run as
        // well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The colour the editor shows at the middle of its left edge. */
    private int leftEdge() {
        View view = activity.findViewById(R.id.image_edit_preview);
        // A missing or not yet laid-out view yields 0 (transparent), which fails both reddish and
        // the equality checks instead of throwing.
        if (view == null || view.getWidth() == 0) {
            return 0;
        }
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Samples x = 1, one pixel inside the left edge, at half the height; with a 3:4 photo
        // fitted into the square frame this point lies in the bar beside the photo.
        return drawn.getPixel(1, view.getHeight() / 2);
    }

    private static boolean reddish(int color) {
        // Accepts only opaque colours with red above 200 and green below 80, leaving room for JPEG
        // loss and blur; blue is not checked.
        return Color.alpha(color) == 255 && Color.red(color) > 200 && Color.green(color) < 80;
    }

    private static void touch(View view, long down, int action, float... xy) {
        // xy holds x,y pairs, one per pointer; a trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so pointer 1 keeps id 1 across the POINTER_DOWN, MOVE
            // and POINTER_UP events of a pinch.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events of one gesture share the given down time, while the event time is the current
        // uptime; the remaining arguments give zero meta state, buttons, device, edge flags,
        // source and flags, with precision 1.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void editorFramesThePhotoThenExportsAndSharesToInstagram() throws Exception {
        activity = PhotoPreviewFragmentTest.openCamera(null);
        ItemEditorView editor = openEditor();
        assertTrue(PhotoPreviewFragmentTest.shown(activity, "InstagramAdjust"));
        assertSame(editor.getParent(), activity.findViewById(R.id.preview_view));
        // The 3:4 photo is fitted into the 1:1 frame; the bars beside it show the blurred photo.
        assertEquals(editor.getWidth(), editor.getHeight());
        // With the default background the bar shows the red photo blurred, so it reads as reddish.
        assertTrue(reddish(leftEdge()));
        // Each press advances the background one step, which the assertions expect to run white,
        // then black, then blurred again.
        click(R.id.btn_bg_mode);
        assertEquals(Color.WHITE, leftEdge());
        click(R.id.btn_bg_mode);
        assertEquals(Color.BLACK, leftEdge());
        click(R.id.btn_bg_mode);
        assertTrue(reddish(leftEdge()));
        // A fourth press brings white back; it only becomes visible after the second fit-mode
        // press, because the first makes the photo cover the bar and the edge reads red.
        click(R.id.btn_bg_mode);
        click(R.id.btn_fit_mode);
        assertTrue(reddish(leftEdge()));
        click(R.id.btn_fit_mode);
        assertEquals(Color.WHITE, leftEdge());

        // After the ratio press the frame is expected at height/width 1.25, for example 1080 wide
        // and 1350 high.
        click(R.id.btn_ratio_mode);
        View frame = activity.findViewById(R.id.preview_view);
        assertEquals(1.25, (double) frame.getHeight() / frame.getWidth(), 0.01);

        float x = image().getContentRect().centerX();
        float width = image().getContentRect().width();
        long down = SystemClock.uptimeMillis();
        // A one-finger drag of 60 px to the right (x 100 to 160) must move the content centre by
        // more than 30 px.
        touch(editor, down, MotionEvent.ACTION_DOWN, 100, 100);
        touch(editor, down, MotionEvent.ACTION_MOVE, 130, 100);
        touch(editor, down, MotionEvent.ACTION_MOVE, 160, 100);
        touch(editor, down, MotionEvent.ACTION_UP, 160, 100);
        assertTrue(image().getContentRect().centerX() > x + 30);
        down = SystemClock.uptimeMillis();
        touch(editor, down, MotionEvent.ACTION_DOWN, 10, 200);
        // The pointer index shifted into the action marks index 1 as the finger going down; the
        // two fingers start 300 px apart.
        touch(editor, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
        touch(editor, down, MotionEvent.ACTION_MOVE, -40, 200, 360, 200);
        // The fingers end 500 px apart, a spread of 500/300 ≈ 1.67, so the content width must grow
        // by more than 1.2 times.
        touch(editor, down, MotionEvent.ACTION_MOVE, -90, 200, 410, 200);
        touch(editor, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -90, 200, 410, 200);
        touch(editor, down, MotionEvent.ACTION_UP, -90, 200);
        assertTrue(image().getContentRect().width() > width * 1.2f);

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Registering the package makes the package manager report it as installed, so Confirm
        // sends straight to it.
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        click(R.id.btn_confirm);
        AppLauncher.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        File exported = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The export lands in the public Pictures folder, not DCIM/Camera, keeps the 1.25 frame
        // ratio and has the red photo at its centre.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), exported.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(exported.getPath());
        assertEquals(1.25, (double) picture.getHeight() / picture.getWidth(), 0.01);
        assertTrue(reddish(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));

        // Cancel closes the editor; idleUntil waits for the camera screen before the final check.
        click(R.id.btn_cancel);
        AppLauncher.idleUntil(() -> PhotoPreviewFragmentTest.shown(activity, "CameraPreview"));
        assertTrue(PhotoPreviewFragmentTest.shown(activity, "CameraPreview"));
    }

    @Test
    public void backInTheEditorReturnsToTheCamera() throws Exception {
        activity = PhotoPreviewFragmentTest.openCamera(null);
        openEditor();
        // back already waits for the camera screen, so the assertion only confirms it is still the
        // visible fragment.
        PhotoPreviewFragmentTest.back(activity);
        assertTrue(PhotoPreviewFragmentTest.shown(activity, "CameraPreview"));
    }
}

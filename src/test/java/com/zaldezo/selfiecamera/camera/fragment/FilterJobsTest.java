/*
 * Checks the filter controls of the camera screen by watching what reaches the renderer.
 * TestShadows.Renderer keeps the last filter passed to GPUImage.setFilter, and the helpers read it
 * as a FilterGroup whose list is the chain, with the selected filter last. Each test launches the
 * camera with the ShotCamera and Renderer shadows active and waits until it is ready. It then taps
 * buttons or drags across the camera surface, and compares the chain's classes, or reads its
 * fields by reflection. Native graphics mode makes the bitmaps real.
 */
package com.zaldezo.selfiecamera.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.TestShadows;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.filter2.ExposureFilter;
import com.zaldezo.selfiecamera.filter2.FilterGroup;
import com.zaldezo.selfiecamera.filter2.SmoothFilter;
import com.zaldezo.selfiecamera.filter2.StoryFilter;
import com.zaldezo.selfiecamera.filter2.CoolFilter;
import com.zaldezo.selfiecamera.filter2.WhiteFilter;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;

/** The filter jobs on the camera screen, driven through CameraPreviewFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestShadows.ShotCamera.class, TestShadows.Renderer.class}, instrumentedPackages = "jp.co.cyberagent")
public class FilterJobsTest {

    private CameraActivity activity;

    @Before
    public void openCamera() throws Exception {
        AppLauncher.setUpDevice();
        activity = (CameraActivity) AppLauncher.launch(null);
        // The same readiness wait as the camera-screen tests: the exposure tip, then a second of
        // looper time.
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void stripTapSwipeAndRandomSelectAFilterAndHandItsChainToTheRenderer() {
        activity.findViewById(R.id.btn_filters).performClick();
        // Idling after opening the strip lays out its items, so getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.filter_list_view);
        View original = strip.getChildAt(0);
        assertEquals("Original", ((TextView) original.findViewById(R.id.filter_name)).getText().toString());
        assertNotNull(((ImageView) original.findViewById(R.id.filter_thumb)).getDrawable());
        // Original starts as the selected item, marked by its grey cover.
        assertEquals(Color.parseColor("#9E9E9E"), ((ColorDrawable) original.findViewById(R.id.filter_thumb_cover).getBackground()).getColor());

        // Child 2 is Story, as the swipe back later confirms.
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StoryFilter.class, mainFilter());
        // The cover moves to the picked item and leaves Original.
        assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.filter_thumb_cover).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.filter_thumb_cover).getVisibility());

        // A leftward swipe across the surface moves to the next filter, Morning, a CoolFilter; a
        // rightward swipe comes back.
        drag(-100, 0);
        assertEquals("Morning", filterName());
        assertEquals(CoolFilter.class, mainFilter());
        drag(100, 0);
        assertEquals("Story", filterName());
        assertEquals(StoryFilter.class, mainFilter());

        // The first pick may be the current filter, as the pool is only filled then; the next one
        // never repeats the last.
        activity.findViewById(R.id.btn_random).performClick();
        String first = filterName();
        GPUImageFilter before = TestShadows.Renderer.lastFilter;
        activity.findViewById(R.id.btn_random).performClick();
        // A new chain object shows the renderer was handed a fresh chain.
        assertNotSame(before, TestShadows.Renderer.lastFilter);
        assertNotEquals(first, filterName());
        assertNotEquals("Original", filterName());
        // The default brightness and smoothing entries, plus the picked filter.
        assertEquals(3, chain().size());
    }

    @Test
    public void darkCornersAndSmoothRebuildTheChain() {
        // With Original, the chain is brightness and smoothing only. Dark corners appends a
        // multiply blend, and turning smoothing off drops SmoothFilter while the blend stays.
        assertEquals(classes(GPUImageBrightnessFilter.class, SmoothFilter.class), chainClasses());
        activity.findViewById(R.id.btn_dark_corner).performClick();
        assertEquals(classes(GPUImageBrightnessFilter.class, SmoothFilter.class, GPUImageMultiplyBlendFilter.class), chainClasses());
        activity.findViewById(R.id.btn_smooth).performClick();
        assertEquals(classes(GPUImageBrightnessFilter.class, GPUImageMultiplyBlendFilter.class), chainClasses());
    }

    @Test
    public void verticalDragChangesTheExposureFilterInPlace() throws Exception {
        // The handed chain and its first filter are kept to tell whether later drags change them
        // in place or replace them.
        GPUImageFilter chain = TestShadows.Renderer.lastFilter;
        GPUImageFilter brightness = chain().get(0);
        // A 30 px downward drag lowers brightness to -0.03, that is 0.001 per px, with no new
        // setFilter call.
        drag(0, 30);
        assertSame(chain, TestShadows.Renderer.lastFilter);
        assertEquals(-0.03f, value(brightness, "brightness"), 1e-6);

        // An upward 100 px drag takes the value to -0.03 + 0.10 = 0.07; the chain is replaced and
        // now starts with an ExposureFilter.
        drag(0, -100);
        assertNotSame(chain, TestShadows.Renderer.lastFilter);
        ExposureFilter exposure = (ExposureFilter) chain().get(0);
        assertEquals(0.07f, value(exposure, "exposure"), 1e-6);
        chain = TestShadows.Renderer.lastFilter;
        drag(0, -100);
        // Further drags change the exposure in place: 0.07 + 0.10 = 0.17, with the same chain.
        assertSame(chain, TestShadows.Renderer.lastFilter);
        assertEquals(0.17f, value(exposure, "exposure"), 1e-6);
    }

    @Test
    public void highResolutionPhotoGetsThePreviewChainAndItsFilterIsRestoredOnTheNextStart() throws Exception {
        // With HighResolution on, the shutter takes a real picture, which ShotCamera answers with
        // the JPEG set below.
        SharedPrefs.putBoolean(activity, "HighResolution", true);
        drag(-100, 0);
        List<Class<?>> preview = chainClasses();
        // One swipe from Original selects WhiteFilter, after brightness and smoothing.
        assertEquals(classes(GPUImageBrightnessFilter.class, SmoothFilter.class, WhiteFilter.class), preview);
        // The camera returns a blank 30x40 bitmap as a JPEG with no EXIF tags.
        TestShadows.ShotCamera.picture = TestShadows.jpeg(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.btn_shutter).performClick();
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.photo_preview) != null
                && ((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable() instanceof BitmapDrawable);
        // After the photo is shown, the last chain handed over still has the preview's classes,
        // and its SmoothFilter's mode field is 2.
        assertEquals(preview, chainClasses());
        assertEquals(2, (int) value(chain().get(1), "mode"));

        activity.findViewById(R.id.btn_save).performClick();
        // Saving ends in a toast, so waiting for any toast marks the end of the save.
        AppLauncher.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // A second launch on fresh device set-up must restore WhiteFilter as the selected filter.
        AppLauncher.setUpDevice();
        CameraActivity next = (CameraActivity) AppLauncher.launch(null);
        AppLauncher.idleUntil(() -> next.findViewById(R.id.exposure_tip_layout) != null);
        assertEquals(WhiteFilter.class, mainFilter());
    }

    // One straight drag from (150, 200) by (dx, dy): down, one move and up, all at one timestamp,
    // then the looper runs what they posted. Negative dx goes left and negative dy goes up.
    private void drag(float dx, float dy) {
        View surface = activity.findViewById(R.id.camera_surfaceView);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150 + dx, 200 + dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150 + dx, 200 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String filterName() {
        return ((TextView) activity.findViewById(R.id.filter_name_text)).getText().toString();
    }

    private static List<GPUImageFilter> chain() {
        // Casts the last handed filter to FilterGroup; getFilters gives the chain in order.
        return ((FilterGroup) TestShadows.Renderer.lastFilter).getFilters();
    }

    private static Class<?> mainFilter() {
        // The selected filter is the last entry of the chain.
        return chain().get(chain().size() - 1).getClass();
    }

    private static List<Class<?>> chainClasses() {
        List<Class<?>> result = new ArrayList<>();
        for (GPUImageFilter filter : chain()) {
            result.add(filter.getClass());
        }
        return result;
    }

    private static List<Class<?>> classes(Class<?>... classes) {
        return java.util.Arrays.asList(classes);
    }

    // Reads a field declared on the filter's own class, not on a superclass, as a float; used for
    // brightness, exposure and mode.
    private static float value(Object filter, String name) throws Exception {
        Field field = filter.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(filter)).floatValue();
    }
}

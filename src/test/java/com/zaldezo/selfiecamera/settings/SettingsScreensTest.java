/*
 * Walks the settings screens under Robolectric the way a user would. Each test clicks a real row
 * or button and then checks that the current screen finished and started the expected one. The
 * helpers chain together: clickRow finds the row through row, clicks it and drains the main
 * looper. open checks the start through assertStarted and builds the next screen from that same
 * intent. For image checks, a half-red, half-blue JPEG is cached by saveHalfRedHalfBlue and run
 * through ImageProcessor by snapshot, so a toggled preference shows up as a flipped pixel.
 */
package com.zaldezo.selfiecamera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraActivity;
import com.zaldezo.selfiecamera.camera.entity.CameraProperties;
import com.zaldezo.selfiecamera.developer.DeveloperConsoleActivity;
import com.zaldezo.selfiecamera.media.ImagesManager;
import com.zaldezo.selfiecamera.model.ImageData;
import com.zaldezo.selfiecamera.prefs.SharedPrefs;
import com.zaldezo.selfiecamera.save.ImageProcessor;
import com.zaldezo.selfiecamera.state.PhotoState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** The settings, language, thanks and developer screens, each reached through its real row or button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    @Test
    public void cameraGearOpensSettingsWhoseTogglesTheCameraReads() throws Exception {
        AppLauncher.setUpDevice();
        Activity camera = AppLauncher.launch(null);
        // The gear is only clicked once the exposure tip layout exists, which the test takes as
        // the camera screen being ready.
        AppLauncher.idleUntil(() -> camera.findViewById(R.id.exposure_tip_layout) != null);
        camera.findViewById(R.id.setting).performClick();
        SettingActivity settings = open(camera, SettingActivity.class);

        // The banner is placed at the bottom and stays empty: the ad stand-in never fills.
        ViewGroup content = settings.findViewById(android.R.id.content);
        // Taking the last child of the content frame means the check relies on the banner being
        // added after the screen's own layout.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        // No children means no ad view was ever attached to the banner.
        assertEquals(0, ((ViewGroup) banner).getChildCount());

        // The same cached file is processed before and after the toggles, so any difference
        // between the two snapshots comes from the preferences alone.
        saveHalfRedHalfBlue(settings, "mirror.jpg");
        // With the starting preferences the left edge keeps the red half, so no horizontal flip is
        // applied.
        assertEquals(Color.RED, dominant(snapshot(settings, "mirror.jpg").getPixel(0, 0)));
        // Each click toggles one row. Afterwards row 0 reads On and stores HighResolution as true,
        // while row 1 reads Off.
        clickRow(settings, 0);
        clickRow(settings, 1);
        assertTrue(SharedPrefs.getBoolean(settings, "HighResolution", false));
        assertEquals("On", rowText(settings, 0, R.id.detail_text));
        assertEquals("Off", rowText(settings, 1, R.id.detail_text));
        // MirrorMode off: the snapshot is flipped left to right.
        assertEquals(Color.BLUE, dominant(snapshot(settings, "mirror.jpg").getPixel(0, 0)));

        // Back does not just close the screen: it finishes settings and starts the camera screen
        // again.
        settings.findViewById(R.id.back).performClick();
        assertStarted(settings, CameraActivity.class);
    }

    @Test
    public void languageChoiceIsStoredAndAppliedOnTheNextScreen() throws Exception {
        // Built directly, without launching the camera, because only the settings rows are
        // exercised here.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Row 2 is the language entry.
        clickRow(settings, 2);
        LanguageSettingActivity language = open(settings, LanguageSettingActivity.class);
        // The check image marks the current choice, which is row 0 before anything is picked.
        assertEquals(View.VISIBLE, row(language, 0).findViewById(R.id.list_item_image).getVisibility());
        // Picking row 1 stores "de" and moves the mark from row 0 to row 1.
        clickRow(language, 1);
        assertEquals("de", SharedPrefs.getString(language, "language", null));
        assertEquals(View.GONE, row(language, 0).findViewById(R.id.list_item_image).getVisibility());
        assertEquals(View.VISIBLE, row(language, 1).findViewById(R.id.list_item_image).getVisibility());

        // The choice changed the running resources; the system's own language comes back (as on a
        // new start), so the next screen must apply the stored choice itself.
        RuntimeEnvironment.setQualifiers("en");
        language.findViewById(R.id.back).performClick();
        SettingActivity next = open(language, SettingActivity.class);
        // The new settings screen reports "de" even though the qualifiers were reset to "en", so
        // it applied the stored language itself.
        assertEquals("de", next.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void thanksPageLoadsItsUrlAndBackReturnsToTheLanguages() throws Exception {
        LanguageSettingActivity language = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        ListView list = language.findViewById(R.id.setting_list);
        // Uses the last row rather than a fixed index, so the thanks entry stays reachable if
        // languages are added above it.
        clickRow(language, list.getCount() - 1);
        ThanksActivity thanks = open(language, ThanksActivity.class);
        WebView web = thanks.findViewById(R.id.More_webView);
        // The shadow records the last URL the web view was asked to load; no network is involved.
        assertEquals("http://www.host.example/language/thanks_bc.html", shadowOf(web).getLastLoadedUrl());

        // The hardware back key goes to the language list, not to settings, and finishes the
        // thanks screen.
        thanks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertStarted(thanks, LanguageSettingActivity.class);
    }

    @Test
    public void developerConsoleShowsItsRowAndReturnsToSettings() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Row 3 is the developer console entry.
        clickRow(settings, 3);
        DeveloperConsoleActivity console = open(settings, DeveloperConsoleActivity.class);
        // The console list holds exactly one row.
        assertEquals(1, ((ListView) console.findViewById(R.id.setting_list)).getCount());
        assertEquals("Run GPU render test", rowText(console, 0, R.id.title_text));

        console.findViewById(R.id.back).performClick();
        assertStarted(console, SettingActivity.class);
    }

    /** Checks that the screen finished itself and started the given one, and returns the intent. */
    private static Intent assertStarted(Activity from, Class<? extends Activity> expected) {
        // Robolectric takes the next started intent from the shadow's queue, so a second call
        // would not return the same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // isFinishing proves the screen called finish itself instead of staying on the back stack.
        assertTrue(from.isFinishing());
        return intent;
    }

    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        // Building from the started intent hands its extras to the new screen; setup runs it
        // through create, start and resume.
        T next = Robolectric.buildActivity(expected, assertStarted(from, expected)).setup().get();
        // Drains work posted during startup, such as filling the list, before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    private static View row(Activity screen, int position) {
        // Idling first lets the list lay out its children; before that, getChildAt can return
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.setting_list);
        // getChildAt counts only visible children, so the first visible position is subtracted.
        // With first visible 0, position 3 is child 3. A row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(Activity screen, int position, int textId) {
        return ((TextView) row(screen, position).findViewById(textId)).getText().toString();
    }

    private static void clickRow(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.setting_list);
        // Passes the row view, its position and an id equal to the position, so the listener sees
        // the same values as from a tap.
        list.performItemClick(row(screen, position), position, position);
        // Runs whatever the click posted, such as a screen start or list refresh, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a 48x64 (3:4) JPEG in the capture cache, red on the left half and blue on the right. */
    private static void saveHalfRedHalfBlue(Activity context, String name) {
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas right = new Canvas(bitmap);
        // Clipping to x from 24 to 48 makes drawColor paint only the right half, so columns 0 to
        // 23 stay red.
        right.clipRect(24, 0, 48, 64);
        right.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG shifts pixel values slightly, which is why results are compared through dominant
        // rather than exactly.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ImageData image = new ImageData();
        image.setLabel(name);
        image.setData(jpeg.toByteArray());
        // The label is the name snapshot later looks up through photoName.
        ImagesManager.getInstance().saveImage(context, image);
    }

    /** Pure red or blue, whichever the JPEG pixel is nearest. */
    private static int dominant(int pixel) {
        // A decoded pixel such as (250, 3, 1) gives 250 > 1, so RED. A tie falls to BLUE.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    /** Processes the cached image as a snapshot capture with a 3:4 ratio, as the photo preview does. */
    private static Bitmap snapshot(Activity context, String name) {
        // A new state on each call, so nothing from an earlier snapshot carries over.
        PhotoState state = new PhotoState();
        state.cameraProperties = new CameraProperties();
        state.photoName = name;
        state.snapshot = true;
        return new ImageProcessor(context, state).processImage(false, false);
    }
}

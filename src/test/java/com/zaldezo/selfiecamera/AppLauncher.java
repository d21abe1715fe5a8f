/*
 * Test-side helpers. setUpDevice resets the app's singletons and fakes the hardware. launch
 * resolves and starts an activity the way the package manager would. idleUntil pumps the main
 * looper while background work finishes, and ErrorReportingTest reuses it. The start test calls
 * them in that order and waits until the exposure_tip_layout view exists. It then prints the
 * visible views and draws the window into a PNG.
 */
package com.zaldezo.selfiecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import com.zaldezo.selfiecamera.camera.CameraManager;
import com.zaldezo.selfiecamera.util.AppContext;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.List;

/**
 * Starts the app on Robolectric as a phone would: run with {@code mvn -q test -Dtest=AppLauncher}.
 * {@code -Dlaunch.action=android.media.action.IMAGE_CAPTURE} starts the capture-for-another-app entry.
 * Prints the visible view tree and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Gives the device a back and a front camera, OpenGL ES 2.0 and mounted storage. Statics
     * outlive a test in Robolectric's sandbox, so AppContext and CameraManager start afresh.
     */
    public static void setUpDevice() throws Exception {
        // Reflection clears each private static instance so that init and later lookups build
        // fresh ones for this test's application.
        Field appContext = AppContext.class.getDeclaredField("instance");
        appContext.setAccessible(true);
        appContext.set(null, null);
        AppContext.init(RuntimeEnvironment.getApplication());
        Field cameras = CameraManager.class.getDeclaredField("instance");
        cameras.setAccessible(true);
        cameras.set(null, null);
        // Camera ids 0 and 1, with sensor orientations of 90 and 270 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Resolves the activity for the action (the launcher when null) and starts it. */
    public static Activity launch(String action) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = action == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Limits matching to this app. found.get(0) throws if none of its activities handles the
        // intent.
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper, letting background threads work, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 × 20 ms, about 10 s. On timeout it returns quietly and leaves the failure to
        // the caller's assertions. The final idle runs tasks posted after the last check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        setUpDevice();
        Activity activity = launch(System.getProperty("launch.action"));
        idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        System.out.println("Started " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap matches the laid-out window's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids whose top byte is 0 are not resource ids and have no entry name, so they print
        // nothing rather than failing the lookup.
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

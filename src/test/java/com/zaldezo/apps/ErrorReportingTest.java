/*
 * Robolectric tests of the error path. ErrorLogger hands lines to LogIntentService, which appends
 * them to tracker.log in the files directory. CrashHandler logs a crash, passes it on to the
 * default handler and sends a report to a local CrashReportServer, reached through the JVM http
 * proxy properties. CryptoUtil output is checked against standard AES decryption. BaseActivity's
 * failure alert is checked on a screen whose layout cannot load. The tests share tracker.log, so
 * each one reads it fresh through read, which gives an empty string for a missing file.
 */
package com.zaldezo.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.common.BaseActivity;
import com.zaldezo.selfiecamera.service.LogIntentService;

import crashserver.CrashReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Logging, crash reports and the layout-failure alert. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File trackerLog = new File(app.getFilesDir(), "tracker.log");

    @Test
    public void everyLoggedLineReachesTrackerLogThroughTheService() throws Exception {
        ErrorLogger logger = new ErrorLogger(app);
        logger.logMessage("first line");
        logger.logMessage("second line");
        LogIntentService service = Robolectric.buildService(LogIntentService.class).create().get();
        Intent intent;
        // Drains every service start the logger queued, one per logged line. Each intent is
        // delivered with a rising start id, as the system would.
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null; id++) {
            assertEquals(LogIntentService.class.getName(), intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, id);
        }
        // IntentService handles intents on its own worker thread, so the test waits until the last
        // line lands.
        AppLauncher.idleUntil(() -> read(trackerLog).contains("second line"));
        String log = read(trackerLog);
        // Each message is expected after a "-->" marker, and the first must come before the
        // second.
        assertTrue(log.indexOf("-->first line") >= 0);
        assertTrue(log.indexOf("-->first line") < log.indexOf("-->second line"));
    }

    @Test
    public void trackerLogStartsOverOnlyOnceItIsOver256KB() throws Exception {
        ErrorLogger logger = new ErrorLogger(app);
        // A file of exactly 256 KB is not yet over the limit, so "kept" is appended: 262144 + 4 =
        // 262148 bytes. The next append finds it over and rewrites the file with only "fresh".
        FileUtils.writeBytes(new byte[256 * 1024], trackerLog);
        logger.appendLog("kept");
        assertEquals(256 * 1024 + 4, trackerLog.length());
        logger.appendLog("fresh");
        assertEquals("fresh", read(trackerLog));
    }

    @Test
    public void crashIsLoggedPassedOnAndReachesTheReportServerDecrypted() throws Exception {
        File reports = File.createTempFile("crash-reports", ".txt");
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = CrashReportServer.start(0, reports);
        // The old proxy values and handler are saved so finally can put them back for later tests.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // Points plain HTTP requests through the local server, so the report arrives there.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
            Throwable crash = new IllegalStateException("shutter jammed");
            new CrashHandler(app).uncaughtException(Thread.currentThread(), crash);

            assertEquals(crash, passedOn.get(0));
            assertTrue(read(trackerLog).startsWith("Crash:\njava.lang.IllegalStateException: shutter jammed"));
            // The report is sent asynchronously: poll up to 500 × 20 ms, about 10 s, until the
            // file has content.
            for (int i = 0; i < 500 && reports.length() == 0; i++) {
                Thread.sleep(20);
            }
            String report = read(reports);
            assertTrue(report, report.contains("Selfie_Crash_v1.0_1"));
            assertTrue(report, report.contains("java.lang.IllegalStateException: shutter jammed"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            restore("http.proxyHost", proxyHost);
            restore("http.proxyPort", proxyPort);
            server.stop(1);
            reports.delete();
        }
    }

    @Test
    public void cryptoUtilOutputFitsAFormBodyAndDecryptsBack() throws Exception {
        // A 16-character ASCII key gives 16 bytes, an AES-128 key.
        String key = "0123456789abcdef";
        // The text mixes non-ASCII, form-reserved characters and line breaks.
        String text = "Crash: ü ✓ <>?&=+/ \r\n at com.zaldezo.selfiecamera.Camera(42)";
        String encoded = CryptoUtil.encode(CryptoUtil.encrypt(key, text));
        // URLEncoder leaves a string unchanged only if it holds no reserved characters. So the
        // encoding is URL-safe Base64 with no '=' padding, which getUrlDecoder still accepts.
        assertEquals(encoded, URLEncoder.encode(encoded, "UTF-8"));
        // Decrypts with the JDK's own AES/ECB/PKCS5Padding to prove the output is standard.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals(text, new String(cipher.doFinal(Base64.getUrlDecoder().decode(encoded)), StandardCharsets.UTF_8));
        // A 9-byte key is no valid AES length, and encrypt is expected to return null.
        assertNull(CryptoUtil.encrypt("short key", text));
    }

    /** A screen whose layout id names no layout. */
    public static class BrokenScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Layout id 0 cannot be inflated, which should trigger BaseActivity's error alert.
            setContentView(0);
        }
    }

    @Test
    public void screenWhoseLayoutFailsShowsTheErrorAlertAndOkClosesIt() {
        // setup drives the screen through create, start and resume.
        BrokenScreen screen = Robolectric.buildActivity(BrokenScreen.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.error_text), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before checking that the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the property when it had no value before the test.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}

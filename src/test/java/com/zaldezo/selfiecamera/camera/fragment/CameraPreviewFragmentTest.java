package com.zaldezo.selfiecamera.camera.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.zaldezo.selfiecamera.AppLauncher;
import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.camera.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewFragmentTest {

    private CameraActivity activity;

    @Before
    public void openCamera() throws Exception {
        AppLauncher.setUpDevice();
        activity = (CameraActivity) AppLauncher.launch(null);
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.exposure_tip_layout) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void shutterCapturesASnapshotAndOpensThePhotoPreview() throws Exception {
        activity.findViewById(R.id.btn_shutter).performClick();
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.photo_preview) != null
                && ((ImageView) activity.findViewById(R.id.photo_preview)).getDrawable() instanceof BitmapDrawable);
        ImageView preview = activity.findViewById(R.id.photo_preview);
        assertNotNull(preview);
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void secondTestOpensTheCameraAgain() throws Exception {
        activity.findViewById(R.id.btn_shutter).performClick();
        AppLauncher.idleUntil(() -> activity.findViewById(R.id.photo_preview) != null);
        assertNotNull(activity.findViewById(R.id.photo_preview));
    }
}

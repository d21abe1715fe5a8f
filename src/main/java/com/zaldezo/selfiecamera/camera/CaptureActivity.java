package com.zaldezo.selfiecamera.camera;

/**
 * Camera activity variant; all behaviour is inherited from CameraActivity.
 */
public class CaptureActivity extends CameraActivity {

}

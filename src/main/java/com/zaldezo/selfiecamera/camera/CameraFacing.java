package com.zaldezo.selfiecamera.camera;

import android.hardware.Camera;

/**
 * Which way the camera looks. The value is the Camera.CameraInfo facing constant, which is what
 * CameraProperties parcels.
 */
public enum CameraFacing {
    /**
     * CameraFacing compares its value against Camera.CameraInfo.facing, so each constant must keep
     * the platform value.
     */
    FRONT_CAMERA(Camera.CameraInfo.CAMERA_FACING_FRONT),
    BACK_CAMERA(Camera.CameraInfo.CAMERA_FACING_BACK);

    private final int value;

    CameraFacing(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The CameraManager id of the first camera facing this way, or -1 when there is none.
     */
    public int getCameraId() {
        // The index into this array is the camera id, so the first match wins when several cameras
        // face the same way.
        Camera.CameraInfo[] infos = CameraManager.getInstance().getCameraInfo();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].facing == value) {
                return i;
            }
        }
        return -1;
    }

    public static CameraFacing fromValue(final int value) {
        // Every value other than the back-facing constant maps to FRONT_CAMERA, including unknown
        // values.
        return value == BACK_CAMERA.value ? BACK_CAMERA : FRONT_CAMERA;
    }
}

package com.zaldezo.selfiecamera.camera;

/**
 * How the camera preview is laid out in its view.
 */
public interface CameraPreview {

    /**
     * FitToParent is the only scale type, so a switch over it needs no other case.
     */
    enum ScaleType {
        FitToParent
    }
}

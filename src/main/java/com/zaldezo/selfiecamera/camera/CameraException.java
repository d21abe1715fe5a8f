package com.zaldezo.selfiecamera.camera;

/** Indicate an error accessing the camera hardware. */
public class CameraException extends Exception {
    /**
     * Wraps the cause of a failed camera connect or reconnect.
     */
    public CameraException(final Throwable th) {
        super(th);
    }

}

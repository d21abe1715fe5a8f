package com.zaldezo.selfiecamera.camera;

/**
 * Receives raw frame bytes together with the camera proxy that produced them.
 */
public interface PictureCallback {

    /**
     * Called with image data from the camera.
     *
     * @param data the image data.
     * @param camera the camera this callback came from.
     */
    public void onFrameAvailable(byte[] data, CameraProxy.ProxyCommands camera);

}

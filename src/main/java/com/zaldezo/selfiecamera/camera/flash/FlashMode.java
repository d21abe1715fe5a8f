package com.zaldezo.selfiecamera.camera.flash;

/**
 * Flash setting chosen on the camera screen.
 */
public enum FlashMode {
    /**
     * Declaration order fixes the ordinals, so reordering changes anything that stores or compares
     * them.
     */
    OFF, ON, AUTO
}

// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a modified GPUImage 1.x):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * The rotation the image is drawn with.
 */
public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    /**
     * The rotation for 0, 90, 180 or 270 degrees.
     */
    public static Rotation fromInt(int degrees) {
        for (Rotation rotation : values()) {
            if (rotation.degrees == degrees) {
                return rotation;
            }
        }
        throw new IllegalStateException(degrees + " is not a rotation of 0, 90, 180 or 270 degrees");
    }
}

/*
 * Maps zoom levels 1, 2 and 3 to steps of 0.025, 0.05 and 0.075; any other level gives 0.
 */
package com.zaldezo.selfiecamera.ui;

public class ZoomLevelUtil {

    public static float getZoomStep(int zoomLevel){
        float result = 0f;

        switch (zoomLevel){
            case 1:
                result = 0.025f;
                break;
            case 2:
                result = 0.05f;
                break;
            case 3:
                result = 0.075f;
                break;
        }

        return result;
    }
}

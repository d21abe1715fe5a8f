package com.zaldezo.selfiecamera.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Media store helpers.
 */
public class MediaUtils {

    /**
     * Asks the media scanner to add the saved image, so the gallery shows it.
     */
    public static void scanMedia(Context context, Uri uri) {
        // The scan runs after this returns, so the gallery may not list the file yet.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}

package com.zaldezo.apps;

import android.os.Environment;

/**
 * External storage state.
 */
public class StorageUtil {

    /**
     * Whether external storage (the SD card) is mounted for reading and writing.
     */
    public static boolean isSdCardMounted() {
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

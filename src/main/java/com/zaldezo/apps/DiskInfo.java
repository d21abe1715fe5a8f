/*
 * Reports free space on a filesystem in megabytes, using StatFs block counts for either a given
 * path or the device's data directory. Both methods log total and free sizes, and both return 100
 * when the result is zero or the query throws.
 */
package com.zaldezo.apps;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class DiskInfo {
    public static float getFreeSpace(String path) {
        try {
            StatFs fs = new StatFs(path);
            long blockSize = fs.getBlockSize();
            long totalBlocks = fs.getBlockCount();
            long availableBlocks = fs.getFreeBlocks();
            // Free bytes are first divided by 1024 in long arithmetic, so partial kilobytes are
            // dropped, and then by 1024.0f; for example 1000 free blocks of 4096 bytes give 4000
            // KB, and 4000 / 1024.0f is about 3.906.
            float freeSpace = (availableBlocks * blockSize / 1024 / 1024.0f);

            Log.e("total size:", (blockSize * totalBlocks / 1024 / 1024.0f) + "M");
            Log.e("free size：", freeSpace + "M");
            if (freeSpace > 0) {
                return freeSpace;
            } else {
                return 100.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
        return 100.0f;
    }

    @SuppressWarnings("deprecation")
    public float getDataFreeSpace() {
        try {
            File dataDir = Environment.getDataDirectory();
            // Same computation as getFreeSpace, run on the data directory's path; ErrorLogger
            // reports this value as "Free Memory".
            StatFs fs = new StatFs(dataDir.getPath());
            long blockSize = fs.getBlockSize();
            long totalBlocks = fs.getBlockCount();
            long availableBlocks = fs.getFreeBlocks();
            float freeSpace = (availableBlocks * blockSize / 1024 / 1024.0f);

            Log.e("total size:", (blockSize * totalBlocks / 1024 / 1024.0f) + "M");
            Log.e("free size：", freeSpace + "M");
            if (freeSpace > 0) {
                return freeSpace;
            } else {
                return 100.0f;
            }
        } catch (VerifyError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
        return 100.0f;
    }
}

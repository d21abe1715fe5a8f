package com.zaldezo.apps;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's directories and small file helpers.
 */
public class FileUtils {

    /**
     * The app's private files directory (tracker.log lives here).
     */
    public static File getAppDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * The cache of captured images, created when missing.
     */
    public static File getImageDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so the directory is returned even if it could not
            // be created.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The public Pictures folder that exported images go to, created when missing.
     */
    public static File getOutputDirectory(Context context) {
        // This is shared storage outside the app's sandbox. Check StorageUtil.isSdCardMounted
        // before writing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Writes the bytes to the file, replacing its content.
     *
     * @throws IllegalStateException when the file cannot be written
     */
    public static void writeBytes(byte[] data, File file) {
        FileOutputStream out = null;
        try {
            // Opening the stream empties an existing file before the write.
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            // The IOException is turned into an unchecked one. An error on close after a good
            // write is only printed.
            throw new IllegalStateException("Cannot write " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes everything inside the directory, keeping the directory itself.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Empties the subdirectory first, because File.delete fails on a directory that
                // still has files.
                clearDirectory(file);
            }
            // Failed deletes are ignored, and those files stay.
            file.delete();
        }
    }
}

package com.zaldezo.apps;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Uri helpers.
 */
public class UriUtils {

    /**
     * The file path behind a file: Uri, or the media store's data column for a content: Uri;
     * null when none is known.
     */
    public static String getRealPath(Context context, Uri uri) {
        // A Uri with no scheme, or any other scheme, falls through to null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A provider without a DATA column throws here instead of returning null. The column's
            // value may itself be null.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    // Runs on every path, including the return inside the try.
                    cursor.close();
                }
            }
        }
        return null;
    }
}

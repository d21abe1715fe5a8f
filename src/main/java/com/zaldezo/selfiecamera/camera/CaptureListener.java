package com.zaldezo.selfiecamera.camera;

import android.net.Uri;

/**
 * Result of a save or export task, called on the main thread.
 */
public interface CaptureListener {

    void onSuccess(Uri uri);

    /**
     * onFailure carries no cause, so callers get no exception or message.
     */
    void onFailure();

    void onCancel();
}

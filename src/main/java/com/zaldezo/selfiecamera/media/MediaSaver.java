/*
 * Contract for saving image data, reporting the saved path to a callback and changes in queue
 * fullness to a listener.
 */
package com.zaldezo.selfiecamera.media;

import com.zaldezo.selfiecamera.model.ImageData;

public interface MediaSaver {

    void saveImage(ImageData data, SaveCallback callback);

    interface QueueListener {

        public void onQueueStateChanged(boolean full);
    }

    interface SaveCallback {

        public void onSaved(String path);

    }
}

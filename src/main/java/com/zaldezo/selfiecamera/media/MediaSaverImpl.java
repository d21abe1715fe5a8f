package com.zaldezo.selfiecamera.media;

import android.util.Log;

import c.f_2;

import com.zaldezo.selfiecamera.model.ImageData;
import com.zaldezo.selfiecamera.util.AppContext;

/**
 * Tracks bytes queued but not yet saved, and refuses new images once the byte limit is reached.
 */
public class MediaSaverImpl implements MediaSaver {
    private QueueListener queueListener;

    // 30MB max queue size
    private static final long QUEUE_LIMIT = 30 * 1024 * 1024;

    private long queuedBytes = 0L;

    public boolean isQueueFull() {
        return (queuedBytes >= QUEUE_LIMIT);
    }

    @Override
    public void saveImage(final ImageData imageData, final SaveCallback callback) {
        // Images offered while full are dropped silently and their callback never runs.
        if (isQueueFull()) {
            Log.e("MediaSaverImpl", "Cannot add image when the queue is full");
            return;
        }
        // The size is added before the full check, so one large image can push the total past the
        // limit.
        queuedBytes += imageData.getBytes().length;
        if (isQueueFull()) {
            notifyQueueFull();
        }
        // Builds the save on the library's imported classes: the write runs on the scheduler from
        // c.g.a_2.c(), and results arrive on c.a.b.a_2.a().
        c.b_2.a(new c.b_2.a_2<String>() {
            @Override
            public void a(f_2<? super String> subscriber) {
                String imagePath = null;
                try {
                    imagePath = ImagesManager.getInstance().saveImage(AppContext.getInstance().getContext(), imageData).getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the write fails nothing is emitted, so onSaved is not called and queuedBytes
                // is never reduced; repeated failures can leave the queue full.
                if (imagePath != null) {
                    subscriber.a(imagePath);
                    subscriber.b();
                }
            }
        })
                .b(c.g.a_2.c())
                .a(c.a.b.a_2.a())
                .b(new c.c.b_2<String>() {
                    @Override
                    public void a(String s) {
                        callback.onSaved(s);
                        // Finished saving, update counters.
                        boolean previouslyFull = isQueueFull();
                        queuedBytes -= imageData.getBytes().length;
                        // Notifies only on the change from full to not full, not on every save.
                        if (isQueueFull() != previouslyFull) {
                            notifyQueueAvailable();
                        }
                    }
                });
    }

    /**
     * Queue full notification
     */
    private void notifyQueueFull() {
        if (queueListener != null) {
            queueListener.onQueueStateChanged(true);
        }
    }

    /**
     * Queue available notification
     */
    private void notifyQueueAvailable() {
        if (queueListener != null) {
            queueListener.onQueueStateChanged(false);
        }
    }
}

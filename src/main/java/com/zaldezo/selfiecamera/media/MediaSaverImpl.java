/*
 * Saves images in the background while counting the bytes in flight against a 30MB cap. saveImage
 * adds the image size before starting the write on the io scheduler. The size is subtracted when
 * the result arrives on the main thread. The listener is told whenever the count crosses the cap
 * in either direction. Once the queue is full, new images are dropped with an error log and their
 * callback is not called.
 */
package com.zaldezo.selfiecamera.media;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.zaldezo.selfiecamera.model.ImageData;
import com.zaldezo.selfiecamera.util.AppContext;

public class MediaSaverImpl implements MediaSaver {
    private QueueListener queueListener;

    // 30MB max queue size
    private static final long QUEUE_LIMIT = 30 * 1024 * 1024;

    /**
     * Bytes of images that have been accepted but not yet reported back. It is changed in
     * saveImage and in the main-thread result handler.
     */
    private long queuedBytes = 0L;

    public boolean isQueueFull() {
        return (queuedBytes >= QUEUE_LIMIT);
    }

    @Override
    public void saveImage(final ImageData imageData, final SaveCallback callback) {
        // The check comes before the size is added, so one image can push the total past the cap:
        // at 29MB queued, a 5MB image is accepted, giving 34MB and a full notification.
        if (isQueueFull()) {
            Log.e("MediaSaverImpl", "Cannot add image when the queue is full");
            return;
        }
        queuedBytes += imageData.getData().length;
        if (isQueueFull()) {
            notifyQueueFull();
        }
        // The write runs on Schedulers.io(), and results arrive on AndroidSchedulers.mainThread().
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String imagePath = null;
                try {
                    imagePath = ImagesManager.getInstance().saveImage(AppContext.getInstance().getContext(), imageData).getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed write is passed on as a null path, so onSaved still runs and queuedBytes
                // is reduced.
                subscriber.onNext(imagePath);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        callback.onSaved(s);
                        // Finished saving, update counters.
                        boolean previouslyFull = isQueueFull();
                        queuedBytes -= imageData.getData().length;
                        // Only the change from full to not full triggers a notification: dropping
                        // from 34MB to 29MB notifies, but 29MB to 20MB does not.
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

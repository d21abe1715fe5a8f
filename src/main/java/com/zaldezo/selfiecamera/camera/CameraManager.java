/*
 * Keeps one shared camera connection for the app, opened through CameraProxy, and tracks which
 * camera id is open and whether a caller holds it. At construction it reads the CameraInfo of each
 * camera, or uses systemCameraInfos when set, and records the first back- and front-facing ids.
 * open reuses the proxy for the same id by reconnecting and restoring cached parameters, and
 * closes it first when a different id is asked for. releaseCamera either releases at once or,
 * while releaseDeadline lies ahead, stops the preview and posts a delayed release to its own
 * HandlerThread. Each open and release is recorded, and the record is logged when open is called
 * again without a release.
 */
package com.zaldezo.selfiecamera.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton that holds the connection to the camera hardware and defers
 * its release.
 */
public class CameraManager {

    /**
     * Proxies used instead of opening real cameras when systemCameraInfos is set.
     */
    private static CameraProxy.ProxyCommands[] injectedProxies;

    /**
     * When non-null, the constructor takes the camera list from here, and open takes proxies from
     * injectedProxies by the same index instead of opening hardware.
     */
    private static Camera.CameraInfo[] systemCameraInfos;

    private final Camera.CameraInfo[] cameraInfos;

    private final int numberOfCameras;

    // The handler runs on its own thread. It is used to defer the release
    // of the camera.
    private final Handler handler;

    /**
     * Proxy for currentId; null whenever no camera is held, which is how open decides between a
     * fresh open and a reconnect.
     */
    private CameraProxy.ProxyCommands cameraProxy;

    // If the camera resource is in use (i.e. The user opened the camera and
    // hasn't called releaseCamera()).
    private boolean inUse;

    // Release is deferred while the current time (in millisecond) is before this.
    private long releaseDeadline;

    // The current camera ID.
    private int currentId = -1;

    // Ids of the first back- and front-facing cameras.
    private int backFacingId = -1;
    private int frontFacingId = -1;

    // Single instance of the class.
    private static CameraManager instance;

    // Use to reconnect after releasing the camera.
    private Camera.Parameters cachedParameters;

    /**
     * The CameraHolder thread is started once per instance; getInstance makes at most one
     * instance.
     */
    private CameraManager() {
        HandlerThread ht = new HandlerThread("CameraHolder");
        ht.start();
        handler = new CameraHolderHandler(ht.getLooper());

        if (systemCameraInfos != null) {
            numberOfCameras = systemCameraInfos.length;
            cameraInfos = systemCameraInfos;
        } else {
            numberOfCameras = Camera.getNumberOfCameras();
            cameraInfos = new Camera.CameraInfo[numberOfCameras];
            for (int i = 0; i < numberOfCameras; i++) {
                cameraInfos[i] = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfos[i]);
            }
        }

        // Find the first back- and front-facing cameras.
        for (int i = 0; i < numberOfCameras; i++) {
            if (backFacingId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backFacingId = i;
            } else if (frontFacingId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontFacingId = i;
            }
        }
    }

    /**
     * Snapshot of one open or release call: time, camera id, proxy description and the caller's
     * stack, printed by dumpStateHistory.
     */
    private static class StateRecord {

        long timestamp;

        int cameraId;

        String device;

        String[] stack;
    }

    private static ArrayList<StateRecord> stateHistory
            = new ArrayList<StateRecord>();

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the class-synchronized
     * dumpStateHistory.
     */
    private static SimpleDateFormat timeFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Synchronized on the class, separately from the instance lock that open and releaseCamera
     * hold.
     */
    private static synchronized void recordState(int cameraId,
                                                 CameraProxy.ProxyCommands device) {
        StateRecord s = new StateRecord();
        s.timestamp = System.currentTimeMillis();
        s.cameraId = cameraId;
        if (device == null) {
            s.device = "(null)";
        } else {
            s.device = device.toString();
        }

        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        s.stack = new String[st.length];
        for (int i = 0; i < st.length; i++) {
            s.stack[i] = st[i].toString();
        }

        // Dropping one entry only when more than ten are held caps the list at eleven: at size 11
        // the oldest goes, then the new record makes 11 again.
        if (stateHistory.size() > 10) {
            stateHistory.remove(0);
        }
        stateHistory.add(s);
    }

    private static synchronized void dumpStateHistory() {
        // Prints newest first, so the call that led to the double open appears at the top.
        for (int i = stateHistory.size() - 1; i >= 0; i--) {
            StateRecord s = stateHistory.get(i);
            Log.d("CameraHolder", "State " + i + " at "
                    + timeFormat.format(new Date(s.timestamp)));
            Log.d("CameraHolder", "mCameraId = " + s.cameraId
                    + ", mCameraDevice = " + s.device);
            Log.d("CameraHolder", "Stack:");
            for (int j = 0; j < s.stack.length; j++) {
                Log.d("CameraHolder", "  " + s.stack[j]);
            }
        }
    }

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public int getNumberOfCameras() {
        return numberOfCameras;
    }

    public Camera.CameraInfo[] getCameraInfo() {
        return cameraInfos;
    }

    /**
     * A second open without a release is only logged, not refused; any RuntimeException while
     * opening becomes a CameraException for the caller.
     */
    public synchronized CameraProxy.ProxyCommands open(int cameraId) throws CameraException {
        recordState(cameraId, cameraProxy);
        if (inUse) {
            Log.e("CameraHolder", "double open");
            dumpStateHistory();
        }

        // Close the camera if current id is not the desired one.
        if (cameraProxy != null && currentId != cameraId) {
            // Only one camera is held at a time, so a request for another id releases the current
            // one first.
            cameraProxy.release();
            cameraProxy = null;
            currentId = -1;
        }

        if (cameraProxy == null) {
            try {
                Log.v("CameraHolder", "open camera " + cameraId);
                if (systemCameraInfos == null) {
                    cameraProxy = CameraProxy.getInstance().open(cameraId);
                } else {
                    if (injectedProxies == null) {
                        // Injected infos without injected proxies fail through the same
                        // CameraException path as a hardware error.
                        throw new RuntimeException();
                    }
                    cameraProxy = injectedProxies[cameraId];
                }
                currentId = cameraId;
            } catch (RuntimeException e) {
                Log.e("CameraHolder", "fail to connect Camera", e);
                throw new CameraException(e);
            }
            // Cached right after a fresh open so a later reconnect to the same id can restore
            // them.
            cachedParameters = cameraProxy.getParameters();
        } else {
            try {
                cameraProxy.reconnect();
            } catch (IOException e) {
                Log.e("CameraHolder", "reconnect failed.");
                throw new CameraException(e);
            }
            cameraProxy.setParameters(cachedParameters);
        }
        inUse = true;
        // Cancels any pending deferred release and clears the deadline, so this caller holds the
        // camera until releaseCamera.
        handler.removeMessages(1);
        releaseDeadline = 0;
        return cameraProxy;
    }

    public synchronized void releaseCamera() {
        recordState(currentId, cameraProxy);
        if (cameraProxy != null) {
            // Determine if we need a deferred release to avoid the time
            // required for a release/open sequence.
            long now = System.currentTimeMillis();
            // While the deadline lies ahead the camera stays open: the preview is stopped and a
            // release fires when the deadline passes, e.g. 300 ms later for a deadline 300 ms
            // away. Otherwise the proxy, cached parameters and id are cleared at once.
            if (now < releaseDeadline) {
                if (inUse) {
                    inUse = false;
                    // Make sure the preview has stopped.
                    cameraProxy.stopPreview();
                }
                handler.sendEmptyMessageDelayed(1,
                        releaseDeadline - now);
            } else {
                inUse = false;
                cameraProxy.release();
                cameraProxy = null;
                cachedParameters = null;
                currentId = -1;
            }
        }
    }

    /**
     * Returns -1 when no front-facing camera was found.
     */
    public int getFrontCameraId() {
        return frontFacingId;
    }

    public int getCurrentCameraId() { return currentId; }

    public boolean hasBackCamera() {
        return backFacingId != -1;
    }

    private class CameraHolderHandler extends Handler {

        CameraHolderHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the CameraHolder thread; it takes the manager's lock and checks inUse again
            // because open may have claimed the camera after the message was posted, and
            // releaseCamera then decides again between immediate and deferred release.
            switch (msg.what) {
                case 1:
                    synchronized (CameraManager.this) {
                        if (!inUse) {
                            releaseCamera();
                        }
                    }
                    break;
            }
        }
    }
}

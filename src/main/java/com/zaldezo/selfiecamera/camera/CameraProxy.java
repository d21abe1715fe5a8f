/*
 * Runs camera calls on a dedicated HandlerThread for one android.hardware.Camera at a time.
 * ProxyCommands, handed out by open, turns each call into a message to ProxyHandler and, for most
 * calls, blocks on the shared commandDone until the handler opens it after running the command.
 * Results travel back through fields: parameters for getParameters and reconnectError for
 * reconnect. When a command throws a RuntimeException, the handler releases the camera, drops the
 * commands object and logs the error, then still wakes the waiting caller.
 */
package com.zaldezo.selfiecamera.camera;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zaldezo.apps.ErrorLogger;
import com.zaldezo.selfiecamera.util.AppContext;

import java.io.IOException;

public class CameraProxy {

    /**
     * Created when the class loads, so its handler thread starts at first use of CameraProxy.
     */
    private static CameraProxy instance = new CameraProxy();

    /**
     * One gate for every blocking command: each closes it, posts a message and blocks until
     * handleMessage opens it.
     */
    private ConditionVariable commandDone = new ConditionVariable();

    /**
     * Current handle; cleared by a release or by a failing command.
     */
    private ProxyCommands commands;

    private Camera camera;

    private Handler handler;

    /**
     * Hand-off slot for getParameters: written on the handler thread, then read and cleared by the
     * caller after the block.
     */
    private Camera.Parameters parameters;

    private IOException reconnectError;

    private CameraProxy() {
        HandlerThread ht = new HandlerThread("Camera Handler Thread");
        ht.start();
        this.handler = new ProxyHandler(ht.getLooper());
    }

    /**
     * Inner class, so every handle shares the outer camera, handler and condition variable; the
     * private constructor leaves creation to open.
     */
    public class ProxyCommands {

        private ProxyCommands() {
        }

        /**
         * Reads the field directly, not through the handler, and returns null after a release or a
         * failed command.
         */
        public Camera getCamera() {
            return camera;
        }

        /**
         * Returns only after the handler has released the camera and cleared both camera and
         * commands.
         */
        public void release() {
            commandDone.close();
            handler.sendEmptyMessage(1);
            commandDone.block();
        }

        /**
         * The handler resets reconnectError before each attempt, so an error from an earlier
         * reconnect is not thrown again.
         */
        public void reconnect() throws IOException {
            commandDone.close();
            handler.sendEmptyMessage(2);
            commandDone.block();
            if (reconnectError != null) {
                throw reconnectError;
            }
        }

        /**
         * Does not block: the handler returns from this case without opening commandDone.
         */
        public void startPreview() {
            handler.sendEmptyMessage(6);
        }

        public void setPreviewCallback(Camera.PreviewCallback cb) {
            commandDone.close();
            handler.obtainMessage(24, cb).sendToTarget();
            commandDone.block();
        }

        public void stopPreview() {
            commandDone.close();
            handler.sendEmptyMessage(7);
            commandDone.block();
        }

        public void autoFocus(Camera.AutoFocusCallback cb) {
            commandDone.close();
            handler.obtainMessage(10, cb).sendToTarget();
            commandDone.block();
        }

        public void cancelAutoFocus() {
            commandDone.close();
            handler.sendEmptyMessage(11);
            commandDone.block();
        }

        public void setDisplayOrientation(int degrees) {
            commandDone.close();
            handler.obtainMessage(13, degrees, 0).sendToTarget();
            commandDone.block();
        }

        public void setParameters(Camera.Parameters params) {
            commandDone.close();
            handler.obtainMessage(19, params).sendToTarget();
            commandDone.block();
        }

        /**
         * Copies the result and clears the field so a later call does not see a stale object; if
         * the handler failed before setting it, this returns null.
         */
        public Camera.Parameters getParameters() {
            commandDone.close();
            handler.sendEmptyMessage(20);
            commandDone.block();
            Camera.Parameters result = parameters;
            parameters = null;
            return result;
        }
    }

    private class ProxyHandler extends Handler {

        ProxyHandler(Looper looper) {
            super(looper);
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void startFaceDetection() {
            camera.startFaceDetection();
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void stopFaceDetection() {
            camera.stopFaceDetection();
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void setFaceDetectionListener(
                Camera.FaceDetectionListener listener) {
            camera.setFaceDetectionListener(listener);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void setPreviewTexture(Object surfaceTexture) {
            try {
                camera.setPreviewTexture((SurfaceTexture) surfaceTexture);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void enableShutterSound(boolean enable) {
            camera.enableShutterSound(enable);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Cases 5, 6, 21 and 23 return before commandDone.open(), so only senders that do
                // not block may use them; if one of them throws, the catch still falls through to
                // open.
                switch (msg.what) {
                    case 1:
                        // Clearing commands too means a later getCamera from any old handle
                        // returns null.
                        camera.release();
                        camera = null;
                        commands = null;
                        break;

                    case 2:
                        reconnectError = null;
                        try {
                            camera.reconnect();
                        } catch (IOException e) {
                            // Kept instead of thrown so the waiting caller, not the handler
                            // thread, sees the failure.
                            reconnectError = e;
                        }
                        break;

                    case 3:
                        camera.unlock();
                        break;

                    case 4:
                        camera.lock();
                        break;

                    case 5:
                        setPreviewTexture(msg.obj);
                        return;

                    case 6:
                        camera.startPreview();
                        return;

                    case 7:
                        camera.stopPreview();
                        break;

                    case 8:
                        camera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) msg.obj);
                        break;

                    case 9:
                        camera.addCallbackBuffer((byte[]) msg.obj);
                        break;

                    case 10:
                        camera.autoFocus((Camera.AutoFocusCallback) msg.obj);
                        break;

                    case 11:
                        camera.cancelAutoFocus();
                        break;

                    case 12:
                        setAutoFocusMoveCallback(camera, msg.obj);
                        break;

                    case 13:
                        camera.setDisplayOrientation(msg.arg1);
                        break;

                    case 14:
                        camera.setZoomChangeListener((Camera.OnZoomChangeListener) msg.obj);
                        break;

                    case 15:
                        setFaceDetectionListener((Camera.FaceDetectionListener) msg.obj);
                        break;

                    case 16:
                        startFaceDetection();
                        break;

                    case 17:
                        stopFaceDetection();
                        break;

                    case 18:
                        camera.setErrorCallback((Camera.ErrorCallback) msg.obj);
                        break;

                    case 19:
                        camera.setParameters((Camera.Parameters) msg.obj);
                        break;

                    case 20:
                        parameters = camera.getParameters();
                        break;

                    case 21:
                        camera.setParameters((Camera.Parameters) msg.obj);
                        return;

                    case 22:
                        // no-op
                        break;

                    case 23:
                        try {
                            camera.setPreviewDisplay((SurfaceHolder) msg.obj);
                            return;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                    case 24:
                        camera.setPreviewCallback((Camera.PreviewCallback) msg.obj);
                        break;

                    case 25:
                        // arg1 of 1 enables the shutter sound; any other value disables it.
                        enableShutterSound(msg.arg1 == 1);
                        break;

                    default:
                        // An unknown code is handled like any failing command, so it also releases
                        // the camera.
                        throw new RuntimeException("Invalid CameraProxy message=" + msg.what);
                }
            } catch (RuntimeException e) {
                // Ignore exception if release camera.
                if (msg.what != 1 && camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ex) {
                        Log.e("CameraManager", "Fail to release the camera.");
                    }
                    camera = null;
                    commands = null;
                }
                ErrorLogger logger = new ErrorLogger(AppContext.getInstance().getContext());
                logger.logThrowable(e, false);
            }
            // Reached after every case that breaks and after any caught failure, waking the caller
            // blocked in a ProxyCommands method.
            commandDone.open();
        }
    }

    public static CameraProxy getInstance() {
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setAutoFocusMoveCallback(Camera c, Object cb) {
        c.setAutoFocusMoveCallback((Camera.AutoFocusMoveCallback) cb);
    }

    /**
     * Runs Camera.open on the caller's thread, not the handler thread; its RuntimeException on
     * failure propagates to CameraManager, which wraps it in CameraException. Each successful call
     * replaces the commands field with a new handle.
     */
    ProxyCommands open(int cameraId) {
        camera = Camera.open(cameraId);
        if (camera != null) {
            commands = new ProxyCommands();
            return commands;
        } else {
            return null;
        }
    }
}

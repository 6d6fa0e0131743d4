/*
 * Owns one Android Camera and drives its life cycle. openDriver opens and configures the camera
 * and attaches the preview surface, and startPreview begins frames and starts autofocus.
 * requestPreviewFrame asks for a single frame to be sent to a Handler, while stopPreview,
 * takePhoto and closeDriver wind the camera down. Configuration goes through
 * CameraConfigurationManager, which PreviewCallback also receives. The previewing flag keeps
 * startPreview and stopPreview from acting twice, and the open, close, preview and photo methods
 * are synchronized on the manager.
 */
package com.velrito.qchat.camera.capture.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.velrito.qchat.camera.capture.camera.open.OpenCameraInterface;

import java.io.IOException;

public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private final CameraConfigurationManager configManager;
    private Camera camera;
    private AutoFocusManager autoFocusManager;
    /**
     * Set once the configuration manager has read the camera's parameters. closeDriver does not
     * clear it, so reopening skips that step.
     */
    private boolean initialized;
    private boolean previewing;
    /**
     * Preview frames are delivered here, which we pass on to the registered handler. Make sure to
     * clear the handler so it will only receive one message.
     */
    private final PreviewCallback previewCallback;
    /**
     * Camera ID set via setManualCameraId; a negative value means no preference.
     **/
    private int requestedCameraId = -1;

    public CameraManager(Context context) {
        this.configManager = new CameraConfigurationManager(context);
        previewCallback = new PreviewCallback(configManager);
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = this.camera;
        // An already open camera is reused, so calling openDriver again only reapplies the
        // parameters and the surface.
        if (theCamera == null) {
            if (requestedCameraId >= 0) {
                theCamera = OpenCameraInterface.open(requestedCameraId);
            } else {
                theCamera = OpenCameraInterface.open();
            }
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            this.camera = theCamera;
        }

        if (!initialized) {
            initialized = true;
            configManager.initFromCameraParameters(theCamera);
        }
        Camera.Parameters parameters = theCamera.getParameters();
        // The current parameters are saved as a string before the desired ones are applied, so
        // they can be restored if the camera rejects the new set. In that case the saved set is
        // applied again and configuration is retried in safe mode; a second rejection is only
        // logged.
        String parametersFlattened = parameters == null ? null : parameters.flatten();
        try {
            configManager.setDesiredCameraParameters(theCamera, false);
        } catch (RuntimeException re) {
            Log.w(TAG, "Camera rejected parameters. Setting only minimal safe-mode parameters");
            Log.i(TAG, "Resetting to saved camera params: " + parametersFlattened);
            if (parametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    configManager.setDesiredCameraParameters(theCamera, true);
                } catch (RuntimeException re2) {
                    Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
                }
            }
        }
        theCamera.setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        Camera theCamera = this.camera;
        if (theCamera != null && !previewing) {
            theCamera.startPreview();
            previewing = true;
            // A new AutoFocusManager is built on each preview start; stopPreview and takePhoto
            // stop and drop it.
            autoFocusManager = new AutoFocusManager(camera);
        }
    }

    public synchronized void stopPreview() {
        if (autoFocusManager != null) {
            autoFocusManager.stop();
            autoFocusManager = null;
        }
        if (camera != null && previewing) {
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public synchronized void requestPreviewFrame(Handler handler, int message) {
        Camera theCamera = camera;
        if (theCamera != null && previewing) {
            // The callback is one-shot, so each call delivers at most one frame to the given
            // handler and message.
            previewCallback.setHandler(handler, message);
            theCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Sets the ID of the camera to open on the next openDriver call.
     *
     * @param cameraId camera ID of the camera to use. A negative value means "no preference"
     */
    public synchronized void setManualCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    public Point getCameraResolution() {
        return this.configManager.getCameraResolution();
    }

    public Camera.Size getCameraPreviewSize() {
        // Reads the live camera parameters, so the camera must be open.
        return camera.getParameters().getPreviewSize();
    }

    public void setTorch(boolean enabled) {
        this.configManager.setTorch(camera, enabled);
    }

    public synchronized void takePhoto(Camera.PictureCallback jpeg) {
        // Autofocus is stopped before capture. Only the JPEG callback is supplied; the shutter,
        // raw and postview callbacks are null.
        if(camera != null) {
            if (autoFocusManager != null) {
                autoFocusManager.stop();
                autoFocusManager = null;
            }
            camera.takePicture(null,null,null, jpeg);
            // Taking a picture stops the preview, so startPreview must be able to run again.
            previewing = false;
        }
    }
}

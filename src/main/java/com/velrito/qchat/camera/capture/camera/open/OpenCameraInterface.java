package com.velrito.qchat.camera.capture.camera.open;

import android.hardware.Camera;
import android.util.Log;

/**
 * Opens a camera for the scanner: the given one, or else the first back-facing camera (the first
 * camera of any kind when there is no back-facing one).
 */
public final class OpenCameraInterface {

    private static final String TAG = OpenCameraInterface.class.getSimpleName();

    private OpenCameraInterface() {
    }

    /**
     * Opens the camera with this id; null when the id does not exist or the camera cannot be
     * opened.
     */
    public static Camera open(int cameraId) {
        int count = Camera.getNumberOfCameras();
        if (cameraId < 0 || cameraId >= count) {
            Log.w(TAG, "No camera with id " + cameraId);
            return null;
        }
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera " + cameraId + " could not be opened", e);
            return null;
        }
    }

    /**
     * Opens the first back-facing camera, or camera 0; null when the phone has no camera.
     */
    public static Camera open() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            Log.w(TAG, "No cameras");
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(id);
            }
        }
        return open(0);
    }
}

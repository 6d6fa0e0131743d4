package com.velrito.qchat.camera.capture.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;

/**
 * Chooses the scanner's camera settings: a preview size shaped like the (portrait) screen, a
 * portrait display orientation, autofocus, and the torch.
 */
public final class CameraConfigurationManager {

    private static final String TAG = CameraConfigurationManager.class.getSimpleName();

    /**
     * Preview sizes smaller than this many pixels are too coarse to read a code from.
     */
    private static final int MIN_PREVIEW_PIXELS = 480 * 320;

    private final Context context;
    /**
     * The chosen preview size in the camera's own (landscape) orientation: x is the long side.
     */
    private Point cameraResolution;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the sizes the camera supports and picks the preview size.
     */
    public void initFromCameraParameters(Camera camera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The camera is landscape, the scanner portrait: compare long side with long side.
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        cameraResolution = findBestPreviewSize(camera.getParameters(), screenLong, screenShort);
        Log.i(TAG, "Camera resolution: " + cameraResolution);
    }

    /**
     * Applies the preview size, focus mode and portrait orientation. In safe mode only the
     * preview size is set.
     */
    public void setDesiredCameraParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            Log.w(TAG, "No camera parameters to configure");
            return;
        }
        if (!safeMode) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
        }
        if (cameraResolution != null) {
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }

    /**
     * Turns the torch on or off when the camera has one; does nothing for a null camera.
     */
    public void setTorch(Camera camera, boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The supported preview size closest in shape to the screen, the largest among equals; the
     * camera's current preview size when none qualifies.
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, int screenLong, int screenShort) {
        Camera.Size current = parameters.getPreviewSize();
        Point best = new Point(current.width, current.height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) {
            return best;
        }
        double screenRatio = (double) screenLong / screenShort;
        double bestDiff = Double.MAX_VALUE;
        int bestPixels = 0;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            if (pixels < MIN_PREVIEW_PIXELS) {
                continue;
            }
            int longSide = Math.max(size.width, size.height);
            int shortSide = Math.min(size.width, size.height);
            double diff = Math.abs((double) longSide / shortSide - screenRatio);
            if (diff < bestDiff - 0.001 || (Math.abs(diff - bestDiff) <= 0.001 && pixels > bestPixels)) {
                bestDiff = diff;
                bestPixels = pixels;
                best = new Point(size.width, size.height);
            }
        }
        return best;
    }
}

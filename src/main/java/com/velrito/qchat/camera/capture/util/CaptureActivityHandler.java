package com.velrito.qchat.camera.capture.util;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velrito.qchat.camera.capture.CaptureActivity;
import com.velrito.qchat.camera.capture.camera.CameraManager;

/**
 * Runs the scan of CaptureActivity: starts the preview, decodes preview frames one at a time on a
 * background thread with zxing's QR code reader, and gives the first code found to
 * activity.handleDecode on the main thread. A frame without a code asks for the next one.
 */
public final class CaptureActivityHandler extends Handler {

    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final QRCodeReader reader = new QRCodeReader();
    private volatile boolean running = true;

    public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new HandlerThread("CaptureDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == MSG_DECODE && running) {
                    decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                }
                return true;
            }
        });
        cameraManager.startPreview();
        requestNextFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case MSG_DECODE_SUCCEEDED:
                // One code per scan; the next scan starts when the activity resumes.
                running = false;
                activity.handleDecode((Result) message.obj);
                break;
            case MSG_DECODE_FAILED:
                requestNextFrame();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the preview and the decode thread; no result is delivered afterwards.
     */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }

    private void requestNextFrame() {
        cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
    }

    private void decodeFrame(byte[] data, int width, int height) {
        Result result = decode(data, width, height);
        Message.obtain(this, result != null ? MSG_DECODE_SUCCEEDED : MSG_DECODE_FAILED, result).sendToTarget();
    }

    /**
     * The frame is landscape (width x height) while the screen, and so activity.getCaptureRect(),
     * is portrait: the luminance plane is turned a quarter clockwise first, then only the capture
     * rectangle is read.
     */
    private Result decode(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        int rotatedWidth = height;
        int rotatedHeight = width;

        // The whole frame when there is no capture rectangle or it lies outside the frame.
        Rect crop = new Rect(0, 0, rotatedWidth, rotatedHeight);
        Rect captureRect = activity.getCaptureRect();
        if (captureRect != null) {
            crop.intersect(captureRect);
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, rotatedWidth, rotatedHeight,
                crop.left, crop.top, crop.width(), crop.height(), false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}

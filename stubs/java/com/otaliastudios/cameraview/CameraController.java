/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * the package-private controller behind CameraView, with only what CameraView and the project's
 * QCamera need. It opens no camera. It keeps the settings, and while "open" it makes a solid-grey
 * JPEG at the picture size for each picture, and for a recording writes a small placeholder file
 * (an MP4 "ftyp" header with no tracks) when the recording ends.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CameraController {

    /** The bytes of the placeholder recording: an ISO "ftyp" box (isom, mp41) and nothing else. */
    private static final byte[] PLACEHOLDER_VIDEO = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'
    };

    private final CameraView.CameraCallbacks callbacks;

    private final Size pictureSize = new Size(480, 640);
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private SessionType sessionType = SessionType.PICTURE;
    private boolean started;
    private File videoFile;

    CameraController(CameraView.CameraCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void start() {
        started = true;
    }

    /** Ends a running recording (reported as taken), then closes and reports the close. */
    void stop() {
        if (!started) {
            return;
        }
        endVideo();
        started = false;
        callbacks.dispatchOnCameraClosed();
    }

    boolean isStarted() {
        return started;
    }

    Facing getFacing() {
        return facing;
    }

    void setFacing(Facing facing) {
        this.facing = facing;
    }

    Flash getFlash() {
        return flash;
    }

    void setFlash(Flash flash) {
        this.flash = flash;
    }

    SessionType getSessionType() {
        return sessionType;
    }

    void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    Size getPictureSize() {
        return pictureSize;
    }

    VideoQuality getVideoQuality() {
        return VideoQuality.MAX_480P;
    }

    /** A closed camera takes no picture, as a real one does not. */
    void capturePicture() {
        if (!started) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(pictureSize.width, pictureSize.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.recycle();
        callbacks.dispatchOnPictureTaken(jpeg.toByteArray());
    }

    void startVideo(File file) {
        if (!started || videoFile != null) {
            return;
        }
        videoFile = file;
    }

    /** Writes the placeholder into the recording's file and reports it; nothing when idle. */
    void endVideo() {
        if (videoFile == null) {
            return;
        }
        File file = videoFile;
        videoFile = null;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(PLACEHOLDER_VIDEO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        callbacks.dispatchOnVideoTaken(file);
    }
}

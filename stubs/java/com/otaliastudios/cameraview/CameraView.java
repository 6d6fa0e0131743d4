/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls, plus the package-private hooks that the project's QCameraView
 * overrides (instantiateCameraController, CameraCallbacks). It is a plain FrameLayout that opens no
 * camera and shows no preview: its CameraController keeps the settings, makes a solid-grey JPEG at
 * pictureSize for capturePicture() and writes a small placeholder file for a video recording.
 * Listener calls are posted to the main thread, as a camera delivers them.
 */
package com.otaliastudios.cameraview;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {

    /** How the controller reports results back to the view, which hands them to the listeners. */
    interface CameraCallbacks {
        void dispatchOnCameraClosed();

        void dispatchOnPictureTaken(byte[] jpeg);

        void dispatchOnVideoTaken(File video);
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final CameraController cameraController;
    private Lifecycle lifecycle;

    /** Opens the camera on ON_RESUME, closes it on ON_PAUSE and destroys the view on ON_DESTROY. */
    private final GenericLifecycleObserver lifecycleObserver = new GenericLifecycleObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                start();
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                stop();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                destroy();
            }
        }
    };

    public CameraView(Context context) {
        super(context);
        cameraController = instantiateCameraController(new Callbacks());
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraController = instantiateCameraController(new Callbacks());
    }

    /** The factory of the controller; subclasses return their own. */
    protected CameraController instantiateCameraController(CameraCallbacks callbacks) {
        return new CameraController(callbacks);
    }

    /** Binds start, stop and destroy to the owner's lifecycle, replacing any earlier owner. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycle != null) {
            lifecycle.removeObserver(lifecycleObserver);
        }
        lifecycle = owner.getLifecycle();
        lifecycle.addObserver(lifecycleObserver);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void start() {
        cameraController.start();
    }

    public boolean isStarted() {
        return cameraController.isStarted();
    }

    /** Closes the camera; listeners hear onCameraClosed when it was open. */
    public void stop() {
        cameraController.stop();
    }

    /** Closes the camera, drops the listeners and leaves the lifecycle owner. */
    public void destroy() {
        listeners.clear();
        stop();
        if (lifecycle != null) {
            lifecycle.removeObserver(lifecycleObserver);
            lifecycle = null;
        }
    }

    public Facing getFacing() {
        return cameraController.getFacing();
    }

    public void setFacing(Facing facing) {
        cameraController.setFacing(facing);
    }

    /** Switches between the back and the front camera and returns the new facing. */
    public Facing toggleFacing() {
        Facing facing = getFacing() == Facing.BACK ? Facing.FRONT : Facing.BACK;
        setFacing(facing);
        return facing;
    }

    public Flash getFlash() {
        return cameraController.getFlash();
    }

    public void set(Flash flash) {
        cameraController.setFlash(flash);
    }

    public SessionType getSessionType() {
        return cameraController.getSessionType();
    }

    public void setSessionType(SessionType sessionType) {
        cameraController.setSessionType(sessionType);
    }

    public Size getPictureSize() {
        return cameraController.getPictureSize();
    }

    public VideoQuality getVideoQuality() {
        return cameraController.getVideoQuality();
    }

    /** Takes a picture when the camera is open; it arrives through onPictureTaken. */
    public void capturePicture() {
        cameraController.capturePicture();
    }

    /** Starts recording into file when the camera is open and not recording already. */
    public void startCapturingVideo(File file) {
        cameraController.startVideo(file);
    }

    /** Ends the recording; the file arrives through onVideoTaken. */
    public void stopCapturingVideo() {
        cameraController.endVideo();
    }

    private class Callbacks implements CameraCallbacks {

        @Override
        public void dispatchOnCameraClosed() {
            uiHandler.post(() -> {
                for (CameraListener listener : listeners) {
                    listener.onCameraClosed();
                }
            });
        }

        @Override
        public void dispatchOnPictureTaken(final byte[] jpeg) {
            uiHandler.post(() -> {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(jpeg);
                }
            });
        }

        @Override
        public void dispatchOnVideoTaken(final File video) {
            uiHandler.post(() -> {
                for (CameraListener listener : listeners) {
                    listener.onVideoTaken(video);
                }
            });
        }
    }
}

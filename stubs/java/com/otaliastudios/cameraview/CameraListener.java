/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls. Receives what the camera produces; every method is a no-op that
 * the app overrides as needed. Calls arrive on the main thread.
 */
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {

    /** A picture was taken: the JPEG bytes. */
    public void onPictureTaken(byte[] jpeg) {
    }

    /** A video recording ended: the file it was written to. */
    public void onVideoTaken(File video) {
    }

    /** The camera was closed (stop() or destroy() on a started view). */
    public void onCameraClosed() {
    }
}

/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. A camera capturer that can switch to the next camera.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the app passes none (null), so it has no members. */
    interface CameraEventsHandler {
    }

    /** Switch result callback; the app passes none (null), so it has no members. */
    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}

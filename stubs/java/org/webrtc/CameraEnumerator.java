/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. Lists the device's cameras and makes capturers.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. The source of a video track, fed by a capturer.
 */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public void dispose() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}

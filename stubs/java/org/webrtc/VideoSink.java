/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. What a video track can be shown on
 * (SurfaceViewRenderer); the stand-in delivers no frames, so it has no members.
 */
package org.webrtc;

public interface VideoSink {
}

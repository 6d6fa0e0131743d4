/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. Types SurfaceViewRenderer takes.
 */
package org.webrtc;

public class RendererCommon {
    /** Frame events of a renderer; the stand-in renders no frames, so none are reported. */
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}

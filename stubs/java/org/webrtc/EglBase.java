/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. A root "EGL" context object shared by the
 * renderers, encoder/decoder factories and capturer helper; there is no OpenGL behind it.
 */
package org.webrtc;

public class EglBase {
    public static final class Context {
        private Context() {
        }
    }

    private final Context eglBaseContext = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}

/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. An audio track: id and enabled flag only, it carries
 * no sound.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}

/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. Only a type in PeerConnection.Observer.onDataChannel,
 * which the stand-in never calls.
 */
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}

/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. Where a capturer would hand its frames; the
 * stand-in's capturers produce none, so it has no members.
 */
package org.webrtc;

public interface CapturerObserver {
}

/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls. The app only reads and logs the video quality and never sets it,
 * so the stand-in has the one value it reports.
 */
package com.otaliastudios.cameraview;

public enum VideoQuality {
    MAX_480P
}

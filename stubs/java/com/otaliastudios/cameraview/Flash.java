/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls. The flash modes the app offers; the stand-in keeps the choice,
 * there is no flash.
 */
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON, AUTO
}

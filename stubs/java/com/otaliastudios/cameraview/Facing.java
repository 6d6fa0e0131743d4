/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls. Which camera the view uses; the stand-in opens none, it only
 * keeps the choice.
 */
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}

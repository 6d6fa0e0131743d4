/*
 * Stand-in for the unserved CameraView 1.x library (com.otaliastudios.cameraview), a camera device:
 * only the members this app calls. A picture size; the app only logs it, through toString
 * ("480x640").
 */
package com.otaliastudios.cameraview;

public class Size {

    final int width;
    final int height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

/*
 * Stand-in for the unserved PhotoView library: the listener PhotoView.setOnMatrixChangeListener
 * takes, called with the image's displayed bounds after each zoom or rotation.
 */
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {

    void onMatrixChanged(RectF rect);
}

/*
 * Stand-in for the unserved PhotoView library (com.github.chrisbanes.photoview): only the members
 * this app calls, which are the three View constructors (code and layout inflation). It is a plain
 * AppCompatImageView: the image is shown as the layout's scaleType says, without PhotoView's
 * pinch-zoom and pan gestures.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

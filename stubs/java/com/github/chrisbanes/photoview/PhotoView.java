/*
 * Stand-in for the unserved PhotoView library (com.github.chrisbanes.photoview): only the members
 * this app calls: the three View constructors (code and layout inflation), the scale getters,
 * setScale(scale, animate), setRotationBy and setOnMatrixChangeListener. The image is fitted to
 * the view's centre (PhotoView's default) and zoomed and rotated through the image matrix about
 * the view's centre; the change is applied at once, and there are no pinch-zoom or pan gestures.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    private static final float MINIMUM_SCALE = 1.0f;
    private static final float MAXIMUM_SCALE = 3.0f;

    /** Fits the drawable inside the view, centred. */
    private final Matrix baseMatrix = new Matrix();
    /** The zoom and rotation applied on top of the fitted image. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private OnMatrixChangedListener matrixChangeListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public float getMinimumScale() {
        return MINIMUM_SCALE;
    }

    public float getMaximumScale() {
        return MAXIMUM_SCALE;
    }

    /** The current zoom, 1 for the fitted image; rotation does not change it. */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Zooms about the view's centre to scale, kept between the minimum and maximum scale. */
    public void setScale(float scale, boolean animate) {
        float target = Math.max(MINIMUM_SCALE, Math.min(MAXIMUM_SCALE, scale));
        float factor = target / getScale();
        suppMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        displayMatrix();
    }

    /** Turns the image by rotationDegree about the view's centre, adding to its rotation. */
    public void setRotationBy(float rotationDegree) {
        suppMatrix.postRotate(rotationDegree % 360, getWidth() / 2f, getHeight() / 2f);
        displayMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            resetMatrix();
        }
        return changed;
    }

    /** A new image or view size starts again from the fitted image at scale 1. */
    private void resetMatrix() {
        if (baseMatrix == null) {
            // Called by the ImageView constructor for android:src, before these fields exist.
            return;
        }
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        suppMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        displayMatrix();
    }

    private void displayMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
        Drawable drawable = getDrawable();
        if (matrixChangeListener != null && drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            matrixChangeListener.onMatrixChanged(rect);
        }
    }
}

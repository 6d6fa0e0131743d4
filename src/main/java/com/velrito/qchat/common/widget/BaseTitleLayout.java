/*
 * Frame layout used as a title bar whose height is forced from its width: onMeasure replaces the
 * height spec with an exact size from fixedHeight, which subclasses may override.
 */
package com.velrito.qchat.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BaseTitleLayout extends FrameLayout {

    public BaseTitleLayout(@NonNull Context context) {
        super(context);
    }

    public BaseTitleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTitleLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever height the parent allowed is ignored; with a width spec of 1080 px the bar
        // measures exactly 180 px tall.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(fixedHeight(widthMeasureSpec), View.MeasureSpec.EXACTLY);
        setPadding(getPaddingLeft(),getPaddingTop(),getPaddingRight(),getPaddingBottom());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected int fixedHeight(int widthMeasureSpec) {
        return View.MeasureSpec.getSize(widthMeasureSpec)/6;
    }
}

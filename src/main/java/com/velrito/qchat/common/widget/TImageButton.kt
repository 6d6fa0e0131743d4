/*
 * An ImageView that dims its drawable while pressed and clicks on release. onTouchEvent tracks a
 * pressed state and invalidates only when it changes, and onDraw reads that state to set the
 * drawable's alpha before drawing.
 */
package com.velrito.qchat.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

class TImageButton @JvmOverloads constructor(
        context: Context?,
        attributeSet: AttributeSet? = null,
        defStyle: Int = 0
) : ImageView(context, attributeSet, defStyle) {

    private var BUTTON_STATE_NO_DOWN = 0
    private val BUTTON_STATE_DOWN = 1

    private var state = BUTTON_STATE_NO_DOWN
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A disabled button still consumes every touch event but neither changes state nor clicks.
        if (!isEnabled) return true
        event?.run {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                if (state != BUTTON_STATE_DOWN) {
                    state = BUTTON_STATE_DOWN
                    invalidate()
                }
            } else {
                if (state != BUTTON_STATE_NO_DOWN) {
                    state = BUTTON_STATE_NO_DOWN
                    invalidate()
                }
                if (action == MotionEvent.ACTION_UP) {
                     return performClick()
                }
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        drawable?.let {
            if (state == BUTTON_STATE_DOWN)
               // An alpha of 100 out of 255 dims the pressed image, and the drawable's alpha is
               // set again before each draw.
               it.alpha = 100
             else
               it.alpha = 255
        }
        super.onDraw(canvas)
    }
}

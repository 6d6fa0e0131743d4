/*
 * Draws a horizontal line centred in the view whose length is progress times the view width.
 * Setting progress redraws the view, and a progress of 1 or more draws nothing.
 */
package com.velrito.qchat.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.velrito.qchat.R

class ProgressView : View {

    var progress: Float = 0.0f
        set(value) {
            field = value
            invalidate()
        }

    var paint: Paint

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        paint = Paint()
        paint.strokeWidth = 5f
        paint.color = ContextCompat.getColor(context!!, R.color.yellow)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (progress < 1) {
            // Example: with width 200 and progress 0.25, the line is 50 px long and runs from x 75
            // to x 125 at mid-height.
            val desiredWidth = measuredWidth * progress
            canvas?.drawLine(
                    measuredWidth / 2f - desiredWidth / 2f,
                    measuredHeight / 2f,
                    measuredWidth / 2f + desiredWidth / 2f,
                    measuredHeight / 2f,
                    paint)
        }
    }


}

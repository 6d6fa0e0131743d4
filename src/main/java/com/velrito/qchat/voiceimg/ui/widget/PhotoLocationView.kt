/*
 * Draws a scaled-down outline of a long photo with an inner frame, and lets the user drag that
 * frame along the photo's long axis. setSize fixes the outline size, the frame length and the
 * orientation. onDraw derives both rectangles from topPos and innerLength. onTouchEvent moves
 * topPos and reports each step to the OnPositionChangedListener, which must be registered before
 * the first drag because the field is lateinit.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class PhotoLocationView : View {
    private val mPaint = Paint()
    private val outerRect = Rect()
    private val innerRect = Rect()
    private var innerLength = 0f
    /**
     * topPos is where the frame starts along the long axis, and offset is the last pointer
     * coordinate on that axis.
     */
    private var topPos = 0f
    private var offset = 0f
    var orientation = VERTICAL
        private set
    private lateinit var listener : OnPositionChangedListener

    companion object{
        var HORIZONTAL = 257
            private set
        var VERTICAL = 258
            private set
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mPaint.isAntiAlias = true
        mPaint.color = Color.YELLOW
        mPaint.strokeWidth = 5f
        mPaint.style = Paint.Style.STROKE

    }

    /**
     * All three sizes are divided by 10. For example, setSize(4000f, 1080f, 600f) gives a 400 by
     * 108 view, a frame length of 60, HORIZONTAL orientation and topPos (400 - 60) / 2 = 170. If
     * width equals height, orientation and topPos keep their previous values.
     */
    fun setSize(twidth: Float, theight: Float, th: Float){
        var width = twidth / 10
        var height = theight / 10
        innerLength = th / 10
        if (width > height) { //横向长图，默认是竖向长图
            orientation = HORIZONTAL
            topPos = (width - innerLength) / 2f
        } else if (width < height) {
            orientation = VERTICAL
            topPos = 0f
        }


        layoutParams.width = width.toInt()
        layoutParams.height = height.toInt()
        requestLayout()

        this.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (orientation == HORIZONTAL) {
            // The indexed set calls Rect.set(left, top, right, bottom). The outer rect always
            // fills the view.
            outerRect[0, 0, width] = height
            innerRect[topPos.toInt(), 0, (topPos + innerLength).toInt()] = height
        } else if (orientation == VERTICAL) {
            outerRect[0, 0, width] = height
            innerRect[0, topPos.toInt(), width] = (topPos + innerLength).toInt()
        }
        canvas.drawRect(outerRect, mPaint)
        canvas.drawRect(innerRect, mPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Returning true only for a press inside the frame makes this view receive the
            // following MOVE events.
            return if (innerRect.contains(event.x.toInt(), event.y.toInt())) {
                if (orientation == VERTICAL) {
                    offset = event.y
                } else if (orientation == HORIZONTAL) {
                    offset = event.x
                }
                true
            } else false
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            //不能超出上下边界
            if (orientation == VERTICAL) {
                // Each step is reported as a fraction of the view size. For example, with height
                // 400, frame 60, topPos 100, offset 200 and y 220, the step is 20, the frame end
                // 180 fits, the listener gets 0.05, and topPos becomes 120.
                if (topPos + (event.y - offset) + innerLength <= height && topPos + (event.y - offset) >= 0) {
                    listener.onPositionChanged((event.y - offset) / height)
                    topPos += event.y - offset
                    offset = event.y
                } else if (topPos + (event.y - offset) < 0) {
                    listener.onMoveStart()
                    topPos = 0f
                } else if (topPos + (event.y - offset) + innerLength > height) {
                    listener.onMoveEnd()
                    topPos = height - innerLength
                }
            } else if (orientation == HORIZONTAL) {
                if (topPos + (event.x - offset) + innerLength <= width && topPos + (event.x - offset) >= 0) {
                    listener.onPositionChanged((event.x - offset) / width)
                    topPos += event.x - offset
                    offset = event.x
                } else if (topPos + (event.x - offset) < 0) {
                    listener.onMoveStart()
                    topPos = 0f
                } else if (topPos + (event.x - offset) + innerLength > width) {
                    listener.onMoveEnd()
                    topPos = width - innerLength
                }
            }
            invalidate()
        }


        return super.onTouchEvent(event)
    }

    fun setOnPositionChangedListener(listener: OnPositionChangedListener){
        this.listener = listener
    }

    interface OnPositionChangedListener{
        fun onPositionChanged(offset: Float)
        fun onMoveStart()
        fun onMoveEnd()
    }
}

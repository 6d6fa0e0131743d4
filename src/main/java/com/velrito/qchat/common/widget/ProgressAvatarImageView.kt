/*
 * Shows the image cropped to a circle, with a progress ring around it. onSizeChanged builds the
 * mask path and the ring bounds from the view size and padding, and onDraw uses them. onDraw
 * paints the image into an offscreen layer, erases everything outside the circle, then draws two
 * outline rings and a yellow arc whose length follows the value given to setProgress, which also
 * triggers the redraw. One TextPaint is reused for every step, so each step sets the mode, style
 * and color it needs.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.ImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class ProgressAvatarImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {
    private val mXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val mRectF = RectF()
    private val mCircle = RectF()
    private val mPaint = TextPaint()
    private val mCirclePath = Path()

    /**
     * Fraction of the full circle the arc covers: onDraw sweeps 360 * progress degrees, so 0.25
     * draws a quarter ring.
     */
    private var progress: Float = 0.toFloat()
    private var strokeWidth: Float = 0.toFloat()

    init {
        strokeWidth = DeviceUtils.dp2Px(context, 2f).toFloat()
        initPaint()
    }

    fun initPaint() {
        mPaint.textAlign = Paint.Align.CENTER
        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true
        mPaint.color = Color.WHITE
        mPaint.strokeCap = Paint.Cap.ROUND
    }

    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val paddingStart = paddingStart
        val paddingEnd = paddingEnd
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom

        mCirclePath.reset()
        mCirclePath.fillType = Path.FillType.INVERSE_WINDING
        // The radius comes from the content width alone; with w = 100 and no padding it is 50,
        // centered at (50, 50) when the view is square.
        val i = (w - paddingStart - paddingEnd) / 2
        mCirclePath.addCircle((paddingStart + i).toFloat(), ((h - paddingTop - paddingBottom) / 2 + paddingTop).toFloat(), i.toFloat(), Path.Direction.CW)

        mRectF.set(0f, 0f, w.toFloat(), h.toFloat())
        // Inset by half the stroke so an arc stroked on this oval stays inside the padding.
        mCircle.set(
                paddingStart + strokeWidth / 2f,
                paddingTop + strokeWidth / 2f,
                w - paddingEnd - strokeWidth / 2f,
                h - paddingBottom - strokeWidth / 2f)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            super.onDraw(canvas)
            return
        }
        // An offscreen layer confines the CLEAR mask below to the avatar drawn in it, so the
        // circle does not cut into what lies behind the view. It is restored at the end of this
        // method.
        val saveLayer = canvas.saveLayer(mRectF, null)
        super.onDraw(canvas)

        // Ring diameter; with 100 px of content width and a 4 px stroke, f is 97, so the rings
        // below get radii 46.5 and 48.5.
        val f = (measuredWidth - paddingStart - paddingEnd - strokeWidth + 1)

        // CLEAR erases the image outside the circle, where the inverse-filled path is drawn, so the corners become
        // transparent. It must follow super.onDraw, which paints the image being masked.
        mPaint.setXfermode(mXfermode)
        mPaint.style = Paint.Style.FILL
        //绘制一个圆
        canvas.drawPath(mCirclePath, mPaint)
        // Cleared again so the rings below paint normally instead of erasing.
        mPaint.setXfermode(null)

        mPaint.strokeWidth = strokeWidth
        mPaint.style = Paint.Style.STROKE
        mPaint.color = Color.WHITE
        canvas.drawCircle(mCircle.centerX(), mCircle.centerY(), f / 2 - (strokeWidth / 2), mPaint)

        mPaint.color = Color.parseColor("#f5f1f8")
        canvas.drawCircle(mCircle.centerX(), mCircle.centerY(), f / 2, mPaint)

        mPaint.color = ContextCompat.getColor(context, R.color.yellow)
        // Starts at the top (-90 degrees) and sweeps clockwise over the light ring; it is drawn
        // last so it lies on top.
        canvas.drawArc(mCircle, -90f, 360 * progress, false, mPaint)

        canvas.restoreToCount(saveLayer)

    }
}

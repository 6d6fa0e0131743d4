/*
 * Draws two yellow wave lines built from quadratic curves and scrolls them sideways in an endless
 * loop. A ValueAnimator moves the shared offset from minus the device width to 0 every 2 seconds
 * and asks for a redraw on each step. onDraw then rebuilds the reused Path from that offset on
 * every frame. The animator runs only while the view is attached to a window.
 */
package com.velrito.qchat.chat.cpt

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import org.jetbrains.anko.dip

class RTCWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    companion object {
        // 正弦波的个数
        private const val WAVE_COUNT = 4
        // 正弦线的宽度
        private const val LINE_WIDTH = 1
    }

    private val paint = Paint()
    private val path = Path()
    private var offset = 0f
    /**
     * Starting at minus the device width lets the curves, which span twice the view width, slide
     * in from the left without leaving a gap.
     */
    private val animator = ValueAnimator.ofFloat(-DeviceUtils.width.toFloat(), 0f).apply {
        interpolator = LinearInterpolator()
        repeatCount = -1
        duration = 2000
        addUpdateListener {
            offset = it.animatedValue as Float
            postInvalidate()
        }
    }

    init {
        paint.isAntiAlias = true

        paint.strokeWidth = context.dip(LINE_WIDTH).toFloat()
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(context, R.color.yellow)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val centerY = height / 2f

        path.reset()
        path.moveTo(offset, centerY)

        for (i in 1..WAVE_COUNT * 2) {
            // Each step adds a curve of width/4 with its control point at mid-segment, alternately
            // at the bottom (odd i) and the top; with width 800 and i=1 this is x=100, x2=200 plus
            // offset, using integer division.
            val x = width * (i * 2 - 1) / (WAVE_COUNT * 2) + offset
            val x2 = width * i / (WAVE_COUNT) + offset
            val y = if (i % 2 == 1) height else 0
            path.quadTo(x, y.toFloat(), x2, centerY)
        }
        //将画笔的透明度设置为约百分之四十
        paint.alpha = 100
        canvas?.drawPath(path, paint)


        // 第二条正弦曲线
        val offsetTwo = -width/(WAVE_COUNT * 2)
        path.reset()
        path.moveTo(offset + offsetTwo, centerY)

        for (i in 1..WAVE_COUNT * 2 + 1) {
            val x = width * (i * 2 - 1) / (WAVE_COUNT * 2) + offset + offsetTwo
            val x2 = width * i / (WAVE_COUNT) + offset + offsetTwo
            val y = if (i % 2 == 1) height else 0
            path.quadTo(x, y.toFloat(), x2, centerY)
        }
        //将画笔的透明度设置为百分之百,即完全不透明
        paint.alpha = 255
        canvas?.drawPath(path, paint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }
}

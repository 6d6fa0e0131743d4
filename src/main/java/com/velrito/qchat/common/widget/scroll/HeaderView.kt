/*
 * Draws a fixed 60dp pull-to-refresh header as a magnifying glass whose coloured dot circles
 * inside the lens while refreshing, and shows a completion text in Finish. Through IChildScroll it
 * follows the drag via translationY, settles open or closed in stopNestedScroll, and takes status
 * changes. Entering Show, either from the setter or from a non-fling release past two thirds of
 * the height, calls the listener and starts an ObjectAnimator that turns the dot once a second via
 * setAngle. Leaving Show or detaching stops it. Geometry is fixed in onMeasure and reused by every
 * draw.
 */
package com.velrito.qchat.common.widget.scroll

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

//自定义刷新head
class HeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), IChildScroll {

    private var animator: ObjectAnimator? = null
    /**
     * Dot angle in degrees, driven from 45 to 405 by the animator and reset to 45 on cancel.
     */
    private var angle: Int = 0
    /**
     * Lens radius, a quarter of the smaller of content width and height.
     */
    private var cr: Float = 0F
    private val paint = Paint()
    private val textPaint = TextPaint()
    /**
     * rectF bounds the lens; lineRectF holds the handle's start and end points rather than a box.
     */
    private val rectF = RectF()
    private val lineRectF = RectF()
    private val colorPoint: Int
    private val colorText: Int
    private val titleSize: Float
    private var listener: (() -> Unit)? = null

    private var currentStatus: IScrollStatus;

    private var text: String

    init {
        colorPoint = ContextCompat.getColor(context, R.color.yellow)
        colorText = Color.BLACK
        this.titleSize = DeviceUtils.sp2px(context, 16f)
        text = resources.getString(R.string.refurbish_complete_success)
        initPaint()
        initTitlePaint()

        currentStatus = IScrollStatus.None
    }

    private fun initPaint() {
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = DeviceUtils.dp2Px(context, 2.5f).toFloat()
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
    }

    private fun initTitlePaint() {
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        textPaint.textSize = titleSize
        textPaint.color = colorText
    }

    private fun startAnimator() {
        cancelAnimator()
        // The "angle" name makes ObjectAnimator call setAngle on each frame, so that method must
        // keep its name.
        animator = ObjectAnimator.ofInt(this, "angle", 45, 405)
        animator?.duration = 1000
        animator?.interpolator = LinearInterpolator()
        animator?.repeatCount = ValueAnimator.INFINITE
        animator?.repeatMode = ValueAnimator.RESTART
        animator?.start()
    }

    private fun cancelAnimator() {
        if (animator != null) {
            animator?.cancel()
            animator = null
            angle = 45
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes the spin if the view comes back while still in Show.
        if (currentStatus == IScrollStatus.Show && animator == null) {
            startAnimator()
        }
    }

    override fun onDetachedFromWindow() {
        cancelAnimator()
        super.onDetachedFromWindow()
    }

    fun setAngle(angle: Int) {
        this.angle = angle
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingStart - paddingEnd
        val height = DeviceUtils.dp2Px(context, 60F)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height.toInt(), MeasureSpec.EXACTLY) + paddingTop + paddingBottom)
        // With a 300 px width and a 180 px height, cr is 45.
        cr = if (width > height) height / 4F else width / 4F
        val cX = width / 2 + paddingStart
        val cY = height / 2 + paddingTop
        rectF.set(cX - cr, cY - cr, cX + cr, cY + cr)
        // The handle runs outward at 45 degrees, down and right on screen, from the rim to 4/3 of
        // the radius. For cr 45 that is about 31.8 to 42.4 px along each axis.
        val x1: Float = (rectF.centerX() + cr * cos(PI / 4)).toFloat()
        val y1: Float = (rectF.centerY() + cr * sin(PI / 4)).toFloat()
        val x2: Float = (rectF.centerX() + cr * 4 / 3 * cos(PI / 4)).toFloat()
        val y2: Float = (rectF.centerY() + cr * 4 / 3 * sin(PI / 4)).toFloat()
        lineRectF.set(x1, y1, x2, y2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (status) {
            IScrollStatus.Finish -> {
                val fontMetricsInt = textPaint.fontMetricsInt
                // The font metrics centre the text vertically on the lens.
                canvas.drawText(text, rectF.centerX(), rectF.centerY() - (fontMetricsInt.bottom + fontMetricsInt.top) / 2, textPaint)
            }

            IScrollStatus.Show -> {
                drawSearch(canvas, angle)
            }

            IScrollStatus.PULL,IScrollStatus.None -> {
                // Outside Show the dot rests at 45 degrees.
                drawSearch(canvas, 45)
            }
        }

    }

    private fun drawSearch(canvas: Canvas, angle: Int) {
        // The colour is reset to the text colour because the previous draw left the paint in
        // colorPoint.
        paint.color = colorText
        val cX = rectF.centerX()
        val cY = rectF.centerY()
        paint.strokeWidth = cr / 4
        canvas.drawCircle(cX, cY, cr, paint)
        canvas.drawLine(lineRectF.left, lineRectF.top, lineRectF.right, lineRectF.bottom, paint)
        // cr*3/2/3 is half the radius, so for cr 45 the dot orbits 22.5 px from the centre, with a
        // stroke width of 22.5 as well.
        val startX = cX + (cr * 3 / 2 / 3) * cos(angle.toDouble() * PI / 180)
        val start = cY + (cr * 3 / 2 / 3) * sin(angle * PI / 180)
        paint.strokeWidth = cr / 2
        paint.color = colorPoint
        canvas.drawPoint(startX.toFloat(), start.toFloat(), paint)
    }

    override var status: IScrollStatus
        get() = currentStatus
        set(value) {
            // Only a change into Show calls the listener and starts the spin, and unlike the
            // footer there is no end flag to block it.
            if (currentStatus != IScrollStatus.Show&&value==IScrollStatus.Show) {
                listener?.invoke()
                startAnimator()
            }
            if (currentStatus != value) {
                invalidate()
                currentStatus = value
            }
            // Any status other than Show stops the animator.
            if (value != IScrollStatus.Show) {
                cancelAnimator()
            }
        }

    fun setOnRefreshListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun stopNestedScroll(mSpinner: Int, isFling: Boolean): Int {
        // Two-thirds threshold: with a 180 px height, a release at 121 settles open and returns
        // 180, while a release at 120 closes and returns 0.
        if (mSpinner > measuredHeight * 2 / 3) {
            // A fling past the threshold still returns the full height but starts no refresh.
            // currentStatus is set directly, skipping the status setter.
            if(!isFling&& currentStatus == IScrollStatus.PULL){
                currentStatus=IScrollStatus.Show
                startAnimator()
                listener?.invoke()
            }
            return measuredHeight
        } else {
            return 0
        }
    }

    override val view: View
        get() = this

    override fun changeScrollHeight(mSpinner: Int) {
        // The header follows the finger by translating itself by the dragged distance.
        translationY = mSpinner.toFloat()
    }

    override fun maxHeight(): Int {
        return measuredHeight
    }

}

/*
 * Draws a fixed 40dp footer for pull-up loading. It shows a hint text, or, while loading, the
 * loading text beside six fading dots that an ObjectAnimator spins. It is driven through
 * IChildScroll: stopNestedScroll decides where a finished drag settles, and the status setter
 * switches what is drawn. Entering Show fires the listener once and starts the animator, which
 * repaints through setAngle. Any other status, or detaching, stops it. While isEnd is true, the
 * end hint replaces every other text and no load callback fires.
 */
package com.velrito.qchat.common.widget.scroll

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

import com.velrito.qchat.common.util.DeviceUtils
import kotlin.math.cos
import kotlin.math.sin

//自定义加载更多
class FooterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr), IChildScroll {

    private val paint = Paint()
    private val textPaint = TextPaint()
    private val colorText: Int
    private val titleSize: Float
    private var hintLoad="上拉加载"
    private var hintLoading="正在加载"
    private var hintLoadComplete="加载完成"
    private var hintLoadEnd ="到底了"
    private var animator: ObjectAnimator? = null
    /**
     * Angle in degrees of the leading dot, animated from 45 to 405 and reset to 45 when the
     * animator is cancelled.
     */
    private var angle: Int = 0
    /**
     * Dot ring radius and centre of the content box, computed in onMeasure from the fixed height
     * and the padding.
     */
    private var imageR: Float = 0F
    private var cX: Float = 0F
    private var cY: Float = 0F
    private var listener: (() -> Unit)? = null
    /**
     * TextView has no minHeight() function, so this resolves to the IChildScroll default and
     * returns 0.
     */
    override fun minHeight()=super.minHeight()

    fun setOnRefreshListener(listener: () -> Unit) {
        this.listener = listener
    }

    /**
     * 是否加载结束
     */
    var isEnd:Boolean=false
        set(value) {
            // This writes currentStatus directly rather than through status, so no listener call
            // or animator start happens here. True shows the end text and false resets to None.
            field=value
            if(value){
                currentStatus=IScrollStatus.Show
            }else{
                currentStatus=IScrollStatus.None
            }
            invalidate()
        }

    private var currentStatus: IScrollStatus;


    init {
        colorText = Color.BLACK
        this.titleSize = DeviceUtils.sp2px(context, 16f)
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
        // ObjectAnimator finds setAngle by the property name "angle", so renaming that method
        // stops the spin. Going from 45 to 405 in 1000 ms is one full turn per second, repeated
        // forever.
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
        // Restarts the spin for a view reattached while still loading, because
        // onDetachedFromWindow cancelled it.
        if (currentStatus == IScrollStatus.Show && !isEnd && animator == null) {
            startAnimator()
        }
    }

    override fun onDetachedFromWindow() {
        cancelAnimator()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingStart - paddingEnd
        val height = DeviceUtils.dp2Px(context, 40F)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height.toInt(), MeasureSpec.EXACTLY) + paddingTop + paddingBottom)
        // imageR is a quarter of the fixed height, so a 120 px height gives a 30 px ring radius.
        cY = paddingTop + height / 2F
        cX = paddingStart + width / 2F
        imageR = height / 4F
    }

    /**
     * Target of the animator; each update repaints.
     */
    fun setAngle(angle: Int) {
        this.angle = angle
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fontMetricsInt = textPaint.fontMetricsInt
        if(isEnd){
            // Subtracting half of top plus bottom centres the text on cY. With top -40 and bottom
            // 10, the baseline sits at cY + 15.
            canvas.drawText(hintLoadEnd, cX, cY - (fontMetricsInt.bottom + fontMetricsInt.top) / 2, textPaint)
        }else {
            when (status) {
                IScrollStatus.Finish -> {
                    canvas.drawText(hintLoadComplete, cX, cY - (fontMetricsInt.bottom + fontMetricsInt.top) / 2, textPaint)
                }
                IScrollStatus.None,IScrollStatus.PULL -> {
                    canvas.drawText(hintLoad, cX, cY - (fontMetricsInt.bottom + fontMetricsInt.top) / 2, textPaint)
                }
                IScrollStatus.Show-> {
                    //绘制文字
                    canvas.drawText(hintLoading, cX - imageR * 5 / 4, cY - (fontMetricsInt.bottom + fontMetricsInt.top) / 2, textPaint)
                    //绘制菊花动画
                    val measureText = textPaint.measureText(hintLoading)
                    // Six dots, 30 degrees apart, trail behind angle on a circle centred
                    // measureText/2 + imageR*5/4 right of cX. The text is shifted imageR*5/4 left
                    // to make room.
                    for (i in 0..5) {
                        val x: Float = (cX + measureText / 2 + imageR * 5 / 4 + imageR.toDouble() * cos((angle - i * 30) * 3.141592653589793 / 180)).toFloat()
                        val y: Float = (cY + imageR * sin((angle - i * 30) * 3.141592653589793 / 180)).toFloat()
                        // Width shrinks linearly with i. With imageR 30, dot 0 is 10 px wide and
                        // dot 5 is about 1.7 px.
                        paint.strokeWidth = imageR / 3 * (1 - i * 1 / 6F)
                        canvas.drawPoint(x, y, paint)
                    }
                }
            }
        }
    }

    override var status: IScrollStatus
        get() = currentStatus
        set(value) {
            // Only a change into Show while not at the end fires the listener and starts the spin,
            // so setting Show twice loads once.
            if (currentStatus != IScrollStatus.Show&&value==IScrollStatus.Show&&!isEnd) {
                listener?.invoke()
                startAnimator()
            }
            if (currentStatus != value) {
                invalidate()
                currentStatus = value
            }
            // Any other status stops the spin and resets angle.
            if (value != IScrollStatus.Show) {
                cancelAnimator()
            }
        }

    /**
     * The footer does not move itself while being dragged.
     */
    override fun changeScrollHeight(mSpinner: Int) {
    }

    override fun stopNestedScroll(mSpinner: Int, isFling: Boolean): Int {
        // Past two thirds of the height the footer settles fully open; otherwise it collapses.
        // With a 120 px height, a drag of 81 returns 120 and a drag of 80 returns 0. isFling is
        // not used here.
        if (mSpinner > measuredHeight * 2 / 3) {
            if (currentStatus == IScrollStatus.PULL) {
                // This sets currentStatus directly, bypassing the status setter, so the listener
                // is invoked here instead. At the end, the footer stays in Show without loading.
                currentStatus = IScrollStatus.Show
                if(!isEnd) {
                    listener?.invoke()
                    startAnimator()
                }
            }
            return measuredHeight
        } else {
            return 0
        }
    }

    override val view: View
        get() = this
    override fun maxHeight(): Int {
        return measuredHeight
    }

}

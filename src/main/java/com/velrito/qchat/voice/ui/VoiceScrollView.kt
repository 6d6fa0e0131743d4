/*
 * Draws a vertical wheel of text lines: the centre line and up to two lines on each side, each
 * shrunk and faded by its distance from the centre. addText appends a line and moves the centre to
 * it. A drag shifts the wheel by whole items (addPosition) plus a leftover pixel offset (scrollY).
 * On release the whole-item shift is committed into position and the leftover is dropped. The list
 * starts with a single hint string.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class VoiceScrollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    companion object {
        const val SPEED = 5f
    }

    /**
     * 文字数据
     */
    private var list = mutableListOf<String>()

    /**
     * 字体Item高度
     */
    private var itemHeight = DeviceUtils.dp2Px(context, 30f)

    /**
     * 字体颜色
     */
    private var textColor = Color.BLACK

    /**
     * 中心行
     */
    private var position = 1

    /**
     * 偏移
     */
    private var addPosition = 0

    /**
     * 滑动距离
     */
    private var scrollY = 0f

    /**
     * 绘制的区域
     */
    private var rectF = RectF()

    /**
     * 文字画笔
     */
    private var paint: TextPaint = TextPaint()

    /**
     * 文字大小
     */
    private var textSize = DeviceUtils.sp2px(context, 16f)
    private val mTouchSlop: Int


    private val mMinimumVelocity: Int
    private val mMaximumVelocity: Int

    private var mVelocityTracker: VelocityTracker? = null


    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
        mMinimumVelocity = configuration.scaledMinimumFlingVelocity
        mMaximumVelocity = configuration.scaledMinimumFlingVelocity

        val str = resources.getString(R.string.hint_please_speak)
        list.add(str)

        initPaint()
    }

    /**
     * Duplicates are kept; the newest line always becomes the centre.
     */
    fun addText(text: String) {
        list.add(text)
        position = list.size - 1
        invalidate()
    }


    private fun initPaint() {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = textSize.toFloat()
    }

    /**
     * Y of the last ACTION_DOWN; each move is measured from here, so every drag starts again from
     * the committed position.
     */
    private var downY = 0f
    override fun onTouchEvent(event: MotionEvent): Boolean {
        obtainVelocityTracker(event)

        when (event.action) {
            // Returning true on down is what makes the view receive the following move and up
            // events.
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                return true
            }


            MotionEvent.ACTION_MOVE -> {
                //移动
                scrollY(event.y - downY)
            }


            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The drag is committed as whole items; the remainder is dropped so the centre
                // line is drawn centred again.
                position -= addPosition
                addPosition = 0
                scrollY = 0f
                invalidate()
                releaseVelocityTracker()
            }

        }
        return super.onTouchEvent(event)
    }


    /**
     * 获取速度检测器
     */
    private fun obtainVelocityTracker(event: MotionEvent) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
        mVelocityTracker?.addMovement(event)
    }

    /**
     * 释放速度检测器
     */
    private fun releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker?.recycle()
            mVelocityTracker = null
        }
    }

    /**
     * A positive y (finger moved down) moves the centre toward earlier lines. Example: itemHeight
     * 90, y = 200 gives newAddPosition 2 and scrollY 20; y = -200 gives -2 and -20, because toInt
     * truncates toward zero. A move that would put the centre outside the list is ignored, and the
     * previous offset stays.
     */
    private fun scrollY(y: Float) {
        val newAddPosition = (y / itemHeight).toInt()
        val pos = position - newAddPosition
        if (pos < 0 || pos >= list.size)
            return
        addPosition = newAddPosition
        scrollY = y % itemHeight

        invalidate()
    }

    fun fling(velocityY: Int) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The area inside the padding; its centre is where the centre line is drawn.
        rectF.set(paddingLeft.toFloat(), paddingTop.toFloat(),
                (measuredWidth - paddingRight).toFloat(),
                (measuredHeight - paddingBottom).toFloat())

    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (list.size > 0) {
            //中心Item位置
            val centerItem = position - addPosition
            //向上偏移2个item
            val startPosition = getStartPosition(centerItem, 2)
            //向下偏移2个item
            val endPosition = getEndPosition(centerItem, 2)

            for (i in startPosition..endPosition) {
                //绘制文字，偏移scrollY距离
                drawItem(canvas, scrollY + (i - centerItem) * itemHeight, i)
            }

        }
    }

    /**
     * 获取向上偏移的开始位置
     */
    private fun getStartPosition(position: Int, size: Int): Int {
        // Shrinks size until the start is not negative. Example: centre 1, size 2 gives -1, so it
        // tries size 1 and returns 0.
        val start = position - size
        return if (start < 0) {
            getStartPosition(position, size - 1)
        } else
            start
    }

    /**
     * 获取向下偏移的结束位置
     */
    private fun getEndPosition(position: Int, size: Int): Int {
        // Shrinks size until the end is a valid index. Example: 5 lines, centre 4, size 2 tries 6
        // and then 5 and returns 4.
        val end = position + size
        return if (end >= list.size) {
            getEndPosition(position, size - 1)
        } else
            end
    }

    /**
     * 按偏移重新计算字体大小和透明度并绘制
     *
     * @param y 字体Y轴偏移
     * @param i 字体位置
     */
    private fun drawItem(canvas: Canvas, y: Float, i: Int) {
        // With a = 3 item heights the weight is 1 at the centre, about 0.89 one item away, about
        // 0.56 two items away and 0 at three, so size and alpha fall together.
        val weight = parabola((itemHeight * 3f), y)
        paint.textSize = textSize * weight

        // Read after the text size is set, so the metrics match the scaled font.
        val fontMetrics = paint.fontMetricsInt

        paint.color = Color.argb((255 * weight).toInt(), Color.red(textColor),
                Color.green(textColor), Color.blue(textColor))

        //绘制到幕布
        canvas.drawText(list[i], rectF.centerX(),
                rectF.centerY() - (fontMetrics.bottom + fontMetrics.top) / 2 + y,
                paint)
    }

    /**
     * 计算抛物线权重 1 - (y / a)²
     *
     * 小于0时返回0
     */
    private fun parabola(a: Float, y: Float): Float {
        // Negative weights are clamped to 0, so lines past distance a are drawn at size 0 and
        // fully transparent.
        val ss = (1 - Math.pow((y / a).toDouble(), 2.0)).toFloat()
        return if (ss < 0) 0f else ss
    }

}

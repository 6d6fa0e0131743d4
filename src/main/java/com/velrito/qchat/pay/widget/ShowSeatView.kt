/*
 * Draws a square card with a rounded outline, the seat number in bold at the top-left, and the
 * seat_company string right-aligned at the bottom-right. onMeasure forces the height to equal the
 * width, lays out rectF and then fits the number's text size. setSeatNumber refits the size and
 * redraws. One TextPaint is reconfigured in onDraw for each element in turn.
 */
package com.velrito.qchat.pay.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class ShowSeatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var textPaint = TextPaint()
    private var rectF = RectF()
    private var seatNumberTextSize: Float = DeviceUtils.sp2px(getContext(), 20f).toFloat()
    private var seatCompanyTextSize: Float = DeviceUtils.sp2px(getContext(), 14f).toFloat()
    private var fillet: Float = DeviceUtils.dp2Px(getContext(), 8f).toFloat()
    private var seatNumber = 10
    private var seatCompany: String = getContext().resources.getString(R.string.seat_company)
    private var textColor: Int = Color.BLACK
    private var roundRectColor: Int = ContextCompat.getColor(getContext(), R.color.yellow)

    private fun initPaint() {
        textPaint.isAntiAlias = true
        textPaint.strokeWidth = DeviceUtils.dp2Px(getContext(), 2f).toFloat()
    }

    init {
        initPaint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val shhlfStroke = textPaint.strokeWidth / 2
        // rectF's bottom also uses width, so the box is square. It is inset by half the 2dp stroke
        // plus padding so the outline stays inside the view.
        rectF.set(shhlfStroke + paddingStart, shhlfStroke + paddingTop, width - shhlfStroke - paddingEnd, width - shhlfStroke - paddingBottom)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY))
        // Fitting reads rectF, so it must run after rectF is set.
        setSeatTextSize()
    }

    fun setSeatNumber(seatNumber: Int) {
        this.seatNumber = seatNumber
        // Before the first measure, rectF is empty and maxWidth is negative, so fitting is skipped
        // until onMeasure runs.
        setSeatTextSize()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        textPaint.style = Paint.Style.STROKE
        textPaint.color = roundRectColor
        canvas.drawRoundRect(rectF, fillet, fillet, textPaint)
        textPaint.style = Paint.Style.FILL
        textPaint.color = textColor
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = seatNumberTextSize
        textPaint.textAlign = Paint.Align.LEFT
        val fontMetrics = textPaint.fontMetricsInt
        // The number's baseline sits half the font height below rectF.top + fillet.
        val seatNumberBaseLine = (fontMetrics.bottom - fontMetrics.top)/2
        canvas.drawText(seatNumber.toString(), rectF.left + fillet, rectF.top + fillet + seatNumberBaseLine, textPaint)
        textPaint.textSize = seatCompanyTextSize
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textAlign = Paint.Align.RIGHT
        val fontMetrics1 = textPaint.fontMetricsInt
        val seatCompanyBaseLine = (fontMetrics1.bottom + fontMetrics1.top)/2
        canvas.drawText(seatCompany, rectF.right - fillet, rectF.bottom - fillet, textPaint)
    }

    private fun setSeatTextSize(){
        // Usable width excludes a fillet-sized margin on each side.
        val maxWidth = (rectF.right - rectF.left) - (fillet * 2)
        if (maxWidth <= 0) return
        // 从 20sp 起每次减 2sp，直到数字宽度不超过可用宽度
        var textSize = 22f
        // Tried sizes go 20, 18, 16 sp and so on, stopping at the first one whose digits fit. For
        // example, if "1000" overflows at 20sp but fits at 18sp, 18sp is kept.
        do {
            textSize -= 2
            seatNumberTextSize = DeviceUtils.sp2px(context, textSize).toFloat()
            textPaint.textSize = seatNumberTextSize
        } while (textPaint.measureText(seatNumber.toString()) > maxWidth)
    }
}

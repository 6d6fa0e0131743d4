/*
 * Turns an edit field into a row of pwdCount rounded boxes, one per character of the entered text.
 * The constructor reads colors, sizes and flags from the PwdEditText styleable attributes by index
 * and sets up two paints. onMeasure fixes the height to one box, and either sizes the width to fit
 * the boxes or derives the gap between them from the given width. onDraw then paints every box and
 * its content; it does not call the superclass, so the field's own text and cursor are not drawn,
 * only the boxes.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

class PwdEditText @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatEditText(context, attrs, defStyleAttr) {

    private var borderColor: Int = 0
    private var rectColor: Int = 0
    private var pwdColor: Int = 0
    private var size: Float = 0.toFloat()
    private var borderWidth: Float = 0.toFloat()
    private var secretModeStrokeWidth: Float = 0.toFloat()
    private var peFillet: Float = 0.toFloat()
    private var peTextSize: Float = 0.toFloat()
    private var peSpace: Float = 0.toFloat()
    private var pwdCount: Int = 0
    private var isHideNumber: Boolean = false
    private var isSecretMode: Boolean = false

    private lateinit var mRectPaint: Paint
    private lateinit var mPwdPaintText: TextPaint
    private lateinit var mRect: RectF


    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.PwdEditText, defStyleAttr, 0)
        try {
            borderColor = array.getColor(0, ContextCompat.getColor(context, R.color.yellow))
            rectColor = array.getColor(6, Color.parseColor("#eaeaea"))
            pwdColor = array.getColor(10, Color.parseColor("#000000"))
            size = array.getDimension(8, DeviceUtils.dp2Px(context, 40f).toFloat())
            borderWidth = array.getDimension(1, DeviceUtils.dp2Px(context, 0f).toFloat())
            secretModeStrokeWidth = array.getDimension(7, DeviceUtils.dp2Px(context, 2f).toFloat())
            peFillet = array.getDimension(2, DeviceUtils.dp2Px(context, 5f).toFloat())
            peTextSize = array.getDimension(11, DeviceUtils.sp2px(context, 14f))
            // -1 marks the gap as unset; onMeasure replaces it with 5 dp or with a value computed
            // from the width.
            peSpace = array.getDimension(9, -1f)
            pwdCount = array.getInt(5, 4)
            isHideNumber = array.getBoolean(3, false)
            isSecretMode = array.getBoolean(4, false)
        } finally {
            array.recycle()
        }

        setFocusable(true)
        setFocusableInTouchMode(true)
        // Made focusable, including in touch mode, and asks for focus right away so key input can
        // go to it.
        requestFocus()

        initPwdPaintText()
        initRectPaint()
        mRect = RectF()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Key codes of a password field are not logged
        Log.e("pintag", "event")
        return super.dispatchKeyEvent(event)
    }

    private fun initPwdPaintText() {
        mPwdPaintText = TextPaint()
        mPwdPaintText.color = pwdColor
        mPwdPaintText.textAlign = Paint.Align.CENTER
        mPwdPaintText.textSize = peTextSize
        mPwdPaintText.isAntiAlias = true
        mPwdPaintText.style = Paint.Style.FILL
    }

    private fun initRectPaint() {
        mRectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mRectPaint.color = rectColor
        // With the default border width of 0, the border pass in onDraw is skipped.
        mRectPaint.strokeWidth = borderWidth
        mRectPaint.style = Paint.Style.STROKE
        mRectPaint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        // Wrap-content width: the view takes exactly the boxes' width, e.g. 4 boxes of 40 px with
        // a 5 px gap give 175 px plus horizontal padding.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            if (peSpace < 0) {
                peSpace = DeviceUtils.dp2Px(context, 5f).toFloat()
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (size * pwdCount + peSpace * (pwdCount - 1)).toInt() + compoundPaddingLeft + compoundPaddingRight, MeasureSpec.EXACTLY)
        } else {
            // Given width: the leftover space is split into pwdCount - 1 gaps, e.g. 190 px for 4
            // boxes of 40 px and no padding leaves 30, so each gap is 10 px.
            peSpace = (MeasureSpec.getSize(widthMeasureSpec) - size * pwdCount - compoundPaddingLeft - compoundPaddingRight) / (pwdCount - 1)
        }
        // Height is always one box plus vertical padding.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((compoundPaddingTop + compoundPaddingBottom + size).toInt(), MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until pwdCount) {
            val left = (i * (peSpace + size) + compoundPaddingLeft).toFloat()
            val right = left + size
            mRect.set(left, compoundPaddingTop.toFloat(), right, compoundPaddingTop + size)
            // Color and style are set again for each box because the border pass leaves the paint
            // in its stroke state.
            mRectPaint.color = rectColor
            mRectPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(mRect, peFillet, peFillet, mRectPaint)

            if (borderWidth > 0) {
                mRectPaint.color = borderColor
                mRectPaint.style = Paint.Style.STROKE
                canvas.drawRoundRect(mRect, peFillet, peFillet, mRectPaint)
            }

            val fontMetricsInt = mPwdPaintText.fontMetricsInt
            // Centers the text vertically: with top -30 and bottom 8, the baseline sits 11 px
            // below the box center.
            val baseline = mRect.centerY() - fontMetricsInt.bottom / 2 - fontMetricsInt.top / 2
            if (text!!.length > i) {
                // A box that already has a character shows that character, a large filled circle
                // in secret mode, or a small dot otherwise.
                if (!isHideNumber) {
                    mPwdPaintText.style = Paint.Style.FILL
                    // Stroke width is reset because an empty box in secret mode may have set it.
                    mPwdPaintText.strokeWidth = 0f
                    canvas.drawText(text!![i].toString(), mRect.centerX(), baseline.toFloat(), mPwdPaintText)
                } else {
                    if (isSecretMode) {
                        mPwdPaintText.style = Paint.Style.FILL
                        canvas.drawCircle(mRect.centerX(), mRect.centerY(), (size / 3), mPwdPaintText)
                    } else {
                        mPwdPaintText.style = Paint.Style.FILL
                        mPwdPaintText.strokeWidth = 0f
                        canvas.drawCircle(mRect.centerX(), mRect.centerY(), (size / 8), mPwdPaintText)
                    }
                }
            } else {
                // Empty boxes get a mark only in secret mode with hidden numbers: an outline
                // circle whose radius is reduced by half the stroke, so its outer edge matches the
                // size / 3 filled circle.
                if (isHideNumber) {
                    if (isSecretMode) {
                        mPwdPaintText.style = Paint.Style.STROKE
                        mPwdPaintText.strokeWidth = secretModeStrokeWidth
                        canvas.drawCircle(mRect.centerX(), mRect.centerY(), (size / 3) - (secretModeStrokeWidth / 2), mPwdPaintText)
                    }
                }
            }
        }
    }

}

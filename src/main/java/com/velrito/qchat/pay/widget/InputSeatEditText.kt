/*
 * A numeric EditText that paints itself as a stepper: a minus circle, a rounded box holding the
 * formatted seat text with a cursor, and a plus circle. onMeasure sizes the view exactly from the
 * current number, and every text change requests layout so the box keeps tracking the number.
 * onTouchEvent uses setButtonType to map each touch to a region. Releasing on the pressed button
 * steps by one, holding past the long-press timeout repeats steps on move events, and touches in
 * the box move the selection. getSeat clamps the text into minSeatCount..maxSeatCount and rewrites
 * it when it is out of range.
 */
package com.velrito.qchat.pay.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.pay.seatCountCompany

/**
 * 座位数输入控件
 *
 */
class InputSeatEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatEditText(context, attrs, defStyleAttr) {
    /**
     * 圆半径
     */
    private val r: Float
    /**
     * 边框宽
     */
    private val strokeWidth: Float
    /**
     * 文字宽
     */
    private var textWidth: Int
    /**
     * 画笔
     */
    private val textPaint = TextPaint()
    /**
     * 大圆颜色
     */
    private val circleColor: Int
    /**
     * 圆角矩形颜色
     */
    private val roundRectColor: Int
    /**
     * 文字颜色
     */
    private val titleColor: Int
    /**
     * 文字尺寸
     */
    private val titleSize: Int
    /**
     * 圆角矩形
     */
    private val rectF: RectF
    /**
     * 最小座位数
     */
    private var minSeatCount = 10
    /**
     * 最大座位数
     */
    private var maxSeatCount = Integer.MAX_VALUE
    /**
     * 光标闪烁切换标记
     */
    private var isShowCursor: Boolean = false
    /**
     * 按钮类型
     */
    private var buttonType = 0
    /**
     * 长按按下时间
     */
    private var pressTime: Long = 0
    /**
     * 激活点击按钮
     */
    private var isAllowButton = false
    /**
     * 长按累加层数
     */
    private var superpositionCount = 0
    /**
     * 长按叠加时间
     */
    private val longPressTimeoutSuperposition: Int
    /**
     * 长按时间 ms
     */
    private val longPressTimeout: Int

    /**
     * Geometry in px is derived from r: the minus circle spans 0..2r, the box 3r..3r+textWidth,
     * and the plus circle 4r+textWidth..6r+textWidth. onMeasure later recomputes textWidth and
     * rectF from the current text.
     */
    init {
        circleColor = ContextCompat.getColor(context, R.color.yellow)
        roundRectColor = Color.parseColor("#989898")
        titleSize = DeviceUtils.sp2px(context, 14f).toInt()
        titleColor = Color.BLACK
        r = DeviceUtils.dp2Px(context, 12f).toFloat()
        textWidth = DeviceUtils.dp2Px(context, 50f)
        strokeWidth = DeviceUtils.dp2Px(context, 1f).toFloat()
        rectF = RectF(r * 3, 0f, r * 3 + textWidth, r * 2)
        // Gap in ms between repeated steps once a long press has started; see the ACTION_MOVE
        // branch.
        longPressTimeoutSuperposition = 100
        //只允许输入数字
        inputType = InputType.TYPE_CLASS_NUMBER
        initPaint()
        //设置获取焦点
        isFocusable = true
        isFocusableInTouchMode = true
        this.requestFocus()
        // System long-press threshold. Touches held longer than this switch from single taps to
        // repeated steps, or in the box, to plain selection moves.
        longPressTimeout = ViewConfiguration.getLongPressTimeout()
        addTextChangedListener(object :  TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The view's width depends on the measured number, so each edit must run onMeasure
                // again.
                this@InputSeatEditText.requestLayout()
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    private fun initPaint() {
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.style = Paint.Style.FILL
        textPaint.isAntiAlias = true
        textPaint.strokeWidth = strokeWidth
        textPaint.textSize = titleSize.toFloat()
        textPaint.color = titleColor
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Box width is 40dp plus the width of the clamped seat digits. For example, with r = 12dp
        // and digits 20dp wide, textWidth is 60dp, and the view is 6*12 + 60 + 1 = 133dp wide and
        // 25dp tall, plus padding. The getSeat call here can rewrite out-of-range text.
        textWidth = (DeviceUtils.dp2Px(context, 40f) + textPaint.measureText(getSeat().toString())).toInt()
        rectF.set(r * 3, 0f, r * 3 + textWidth, r * 2)
        //设置view的固定高宽
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((r * 2 * 3 + textWidth + strokeWidth).toInt() + paddingStart + paddingEnd,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((r * 2 + strokeWidth).toInt() + paddingTop + paddingBottom, View.MeasureSpec.EXACTLY))

    }

    override fun onDraw(canvas: Canvas) {
        // Shifting by padding and half the stroke keeps outlines drawn at 0 from being clipped.
        // changeSelection adds paddingStart itself because touch x is in view coordinates.
        canvas.translate(paddingStart + strokeWidth / 2, paddingTop + strokeWidth / 2)
        textPaint.strokeWidth = strokeWidth
        textPaint.color = circleColor
        val seat: Int
        val length: Int
        // Unlike getSeat, this path does not rewrite the text: empty text draws as 0 with cursor
        // index 1.
        if (TextUtils.isEmpty(text)) {
            seat = 0
            length = 1
        } else {
            seat = text.toString().toInt()
            length = Selection.getSelectionEnd(text)
        }
        val str = seat.seatCountCompany(context)
        // An outlined minus circle marks the lower limit (seat at or below minSeatCount); a filled
        // one means the value can step down. The plus circle follows the same rule at
        // maxSeatCount.
        if (seat <= minSeatCount) {
            textPaint.style = Paint.Style.STROKE
        } else {
            textPaint.style = Paint.Style.FILL
        }
        canvas.drawCircle(r, r, r, textPaint)
        if (seat >= maxSeatCount) {
            textPaint.style = Paint.Style.STROKE
        } else {
            textPaint.style = Paint.Style.FILL
        }
        canvas.drawCircle(r * 5 + textWidth, r, r, textPaint)
        textPaint.style = Paint.Style.STROKE
        textPaint.color = roundRectColor
        canvas.drawRoundRect(rectF, r / 2, r / 2, textPaint)
        // The signs use a double-width stroke; each bar is r long and centred on its circle.
        textPaint.strokeWidth = strokeWidth * 2
        textPaint.style = Paint.Style.FILL
        textPaint.color = titleColor
        //绘制减号
        canvas.drawLine(r - r / 2, r, r + r / 2, r, textPaint)
        //绘制加号
        canvas.drawLine(r * 5 + textWidth - r / 2, r, r * 5 + textWidth + r / 2, r, textPaint)
        canvas.drawLine(r * 5 + textWidth, r - r / 2, r * 5 + textWidth, r + r / 2, textPaint)
        //绘制文字
        val fontMetrics = textPaint.fontMetricsInt
        // The baseline r - (bottom + top)/2 centres the glyphs vertically on the mid-line y = r.
        canvas.drawText(str, r * 3 + textWidth / 2, r - (fontMetrics.bottom + fontMetrics.top) / 2, textPaint)

        //绘制光标
        if (!isShowCursor) {
            textPaint.strokeWidth = strokeWidth / 2
            // Cursor x is the box centre, minus half the text width, plus the width of the first
            // length characters of str, which places the cursor after the selection end.
            val measureText = r * 3 + textWidth / 2 - textPaint.measureText(str) / 2 + textPaint.measureText(str.substring(0, length))
            canvas.drawLine(measureText, r - r / 2, measureText, r + r / 2, textPaint)
        }
        isShowCursor = !isShowCursor
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // At the start of a gesture, remember the time and region, reset the repeat
                // counter, and arm button handling.
                pressTime = System.currentTimeMillis()
                //初次按下时，记录类型
                buttonType = setButtonType(event)
                superpositionCount = 0
                isAllowButton = true
            }
            MotionEvent.ACTION_MOVE -> {
                //移动过程中，记录类型，并触发连续累加/减
                val actionType = setButtonType(event)
                if (isAllowButton) {
                    val time = System.currentTimeMillis() - pressTime
                    if (time > longPressTimeout) {
                        // Steps repeat only while the finger stays on the button pressed at
                        // ACTION_DOWN. Sliding off disarms the buttons for the rest of the
                        // gesture, ACTION_UP included.
                        if (actionType == buttonType && actionType != BUTTON_TYPE_NONE) {
                            // Step k fires once the time beyond the timeout exceeds 100*(k-1) ms.
                            // With a 500 ms timeout, steps come after about 500, 600 and 700 ms,
                            // but only when a move event arrives.
                            if (time - longPressTimeout > longPressTimeoutSuperposition * superpositionCount) {
                                ++superpositionCount
                                when (actionType) {
                                    BUTTON_TYPE_SUBTRACTION -> subtraction()
                                    BUTTON_TYPE_ADDITION -> add()
                                    else -> {
                                    }
                                }
                            }
                        } else {
                            isAllowButton = false
                        }
                    }
                }
                //移动过程中，在编辑区域内移动光标
                when (actionType) {
                    // Dragging inside the box moves the cursor whether or not a button press is
                    // armed.
                    BUTTON_TYPE_EDIT -> changeSelection(event.x)
                    else -> {
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                //抬起手指时，校验手指抬起时的位置，对应记录类型触发相应功能
                val actionType = setButtonType(event)
                if (isAllowButton) {
                    // Releasing on the pressed button steps once; after long-press repeats, this
                    // adds one more step.
                    if (actionType == buttonType && actionType != BUTTON_TYPE_NONE) {
                        when (actionType) {
                            BUTTON_TYPE_SUBTRACTION -> subtraction()
                            BUTTON_TYPE_ADDITION -> add()
                            else -> {
                            }
                        }
                    }
                }
                when (actionType) {
                    BUTTON_TYPE_EDIT ->
                        if (System.currentTimeMillis() - pressTime < longPressTimeout) {
                            val onTouchEvent = super.onTouchEvent(event)
                            changeSelection(event.x)
                            return onTouchEvent
                        } else {
                            changeSelection(event.x)
                        }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
        // super.onTouchEvent is reached only by a short tap released in the box; every other event
        // is consumed here.
        return true
    }

    /**
     * 设置最小座位数
     */
    fun setMinSeatCount(minSeatCount: Int) {
        // Only a changed minimum triggers a redraw; the current text is not re-clamped until
        // getSeat runs.
        if (minSeatCount != this.minSeatCount) {
            this.minSeatCount = minSeatCount
            invalidate()
        } else {
            this.minSeatCount = minSeatCount
        }

    }

    /**
     * 获取座位数
     */
    fun getSeat(): Int {
        val seat: Int
        if (TextUtils.isEmpty(text)) {
            // Empty text reports minSeatCount without writing it into the field.
            seat = minSeatCount
        } else if (text.toString().toLong() > maxSeatCount) {
            // Comparing as Long catches digit strings beyond Int range before toInt runs. Text
            // above the maximum is replaced by maxSeatCount, with the cursor moved to its end.
            setText(maxSeatCount.toString())
            this.setSelection(maxSeatCount.toString().length)
            seat = maxSeatCount
        } else {
            seat = text.toString().toInt()
            // For example, with a minimum of 10 and text "5", the field becomes "10", the cursor
            // moves to index 2 and 10 is returned. The setText call also fires the watcher, which
            // requests layout.
            if (seat < minSeatCount) {
                setText(minSeatCount.toString())
                this.setSelection(minSeatCount.toString().length)
                return minSeatCount
            }
        }
        return seat
    }


    private fun setButtonType(event: MotionEvent): Int {
        // The minus and plus regions are the outer 2.5r, and each counts only while a step is
        // still possible. The edit region lies between 3r insets. The strips in between, or a
        // button that cannot step, give NONE. Calling getSeat here may rewrite the text.
        return if (event.x < paddingStart + r * 2.5 && getSeat() > minSeatCount) BUTTON_TYPE_SUBTRACTION
        else if (event.x > measuredWidth - paddingEnd - r * 2.5 && getSeat() < maxSeatCount) BUTTON_TYPE_ADDITION
        else if (event.x > paddingStart + r * 3 && event.x < measuredWidth - paddingEnd - r * 3) BUTTON_TYPE_EDIT
        else BUTTON_TYPE_NONE
    }

    /**
     * 减一一
     */
    private fun subtraction() {
        val seat = getSeat()
        // Steps from the clamped value. setButtonType reports minus only while the seat exceeds
        // minSeatCount, so repeats stop at the minimum.
        if (seat > 1) {
            setText((seat - 1).toString())
            setSelection((seat - 1).toString().length)
        }
    }

    /**
     * 加一一
     */
    private fun add() {
        val seat = getSeat()
        // There is no upper check here: setButtonType stops reporting plus once getSeat reaches
        // maxSeatCount, and getSeat clamps any overshoot.
        setText((seat + 1).toString())
        setSelection((seat + 1).toString().length)
    }

    /**
     * x 转化成 索引
     */
    private fun changeSelection(x: Float) {
        val selectionNum = if (TextUtils.isEmpty(text)) 0 else text.toString().toInt()
        val str = selectionNum.seatCountCompany(context)
        // Left edge of the drawn text in view coordinates, matching onDraw's centring plus
        // paddingStart.
        val measureText = paddingStart + r * 3 + textWidth / 2 - textPaint.measureText(str) / 2
        // A touch left of the text puts the cursor at 0, and one right of the digits puts it at
        // the end. Otherwise the loop picks the index i whose character slot contains x.
        if (x < measureText) setSelection(0)
        else if (x > measureText + textPaint.measureText(selectionNum.toString())) this.setSelection(selectionNum.toString().length)
        else {
            for (i in 1 until (str.length - 1)) {
                if (x >= measureText + textPaint.measureText(str.substring(0, i))
                        && x < measureText + textPaint.measureText(str.substring(0, i + 1))) {
                    this.setSelection(i)
                    break
                }
            }
        }
    }

    companion object {
        /**
         * 按钮类型 0、无效区；1、减按钮；2、加按钮；3、编辑区域
         */
        const val BUTTON_TYPE_NONE = 0
        const val BUTTON_TYPE_SUBTRACTION = 1
        const val BUTTON_TYPE_ADDITION = 2
        const val BUTTON_TYPE_EDIT = 3
    }
}

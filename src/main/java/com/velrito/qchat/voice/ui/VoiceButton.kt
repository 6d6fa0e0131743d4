/*
 * Custom view that draws a round record button and moves it through the states held in buttonType.
 * A touch-up on the idle circle runs a 400 ms animation that slides the circle up from centerStart
 * to centerEnd, then calls startRecord on the listener. startCountDownAnimation then counts
 * duration seconds down to zero, filling a progress arc and fading in cancel and send circles on
 * either side. Touch-downs are hit-tested against rectangles set in onMeasure and onDraw, and the
 * area stored in buttonSelect decides on touch-up whether to start, cancel or send. All drawing
 * shares one TextPaint whose style, width, color and alpha each step changes and then puts back.
 */
package com.velrito.qchat.voice.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

import kotlin.math.ceil

/**
 * 声音悬浮框
 */
class VoiceButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Bitmap that shows through the circle's arc stroke by way of the SRC_IN transfer mode in
     * drawCircle.
     */
    private var circleBg: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.bg_voice_button_circle)
    private var voiceDrawable: Drawable?
    private var cancelDrawable: Drawable?
    private var sendDrawable: Drawable?
    private var mListener: VoiceListener? = null
    /**
     * Integer bounds of the circle last drawn; drawText centers its text on this rectangle.
     */
    private var rect: Rect
    /**
     * Set again on every draw, so touch tests hit wherever the circle was last painted; it stays
     * empty until the first draw.
     */
    private var playRectF: RectF
    /**
     * Cancel and send hit areas are set only in onMeasure, because those circles never move.
     */
    private var cancelRectF: RectF
    private var sendRectF: RectF

    private var paint: TextPaint
    private val mXfermode: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    /**
     * circleR, centerStart, centerEnd and strokeWidth stay 0 until the first onMeasure.
     */
    private var circleR: Float = 0.toFloat()
    /**
     * Y of the idle circle; centerEnd is the y of the recording row and is smaller, so moving up
     * gives a negative offset.
     */
    private var centerStart: Float = 0.toFloat()
    private var centerEnd: Float = 0.toFloat()
    private var centerX: Float = 0.toFloat()
    private var strokeWidth: Float = 0.toFloat()

    /**
     * Alpha from 0 to 255 for the cancel and send circles and their icons.
     */
    private var alphaProgress: Float = 0.toFloat()
    /**
     * Vertical offset from centerStart; it is negative while the circle rises.
     */
    private var offsetY: Float = 0.toFloat()
    private var buttonType: Int = 0
    private var buttonSelect = 2//选择哪个区域 0：录制 1：取消 2：发送
    private var duration = 15L //能录制的时长 s
    /**
     * Seconds left in the countdown; it starts equal to duration, so the shrinking text in
     * drawCircle reads 15.
     */
    private var countDownDuration = 15f

    private var bgColor = Color.parseColor("#f5f1f8")
    private var durationColor = ContextCompat.getColor(context, R.color.yellow)
    private var titleColor = Color.BLACK

    private var countDownAnimation: ObjectAnimator? = null

    /**
     * The drawables may be null, so every later use checks them first.
     */
    init {
        voiceDrawable = ContextCompat.getDrawable(context, R.drawable.svg_chat_nav_voice)
        cancelDrawable = ContextCompat.getDrawable(context, R.drawable.svg_voice_reply_cancel)
        sendDrawable = ContextCompat.getDrawable(context, R.drawable.svg_voice_reply_send)
        rect = Rect()
        playRectF = RectF()
        cancelRectF = RectF()
        sendRectF = RectF()
        paint = TextPaint()
        initPaint()

    }

    interface VoiceListener {
        fun startRecord()
        fun stopRecord()
        fun cancelRecord()
        fun sendRecord()
    }

    fun setListener(mListener: VoiceListener) {
        this.mListener = mListener
    }

    private fun initPaint() {
        // The stroke width of 10 set here is replaced by strokeWidth at the start of every onDraw.
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 10f
        paint.strokeCap = Paint.Cap.ROUND
        paint.textAlign = Paint.Align.CENTER
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Returning false on a miss means this view gets no more events for that gesture, so
            // no ACTION_UP follows.
            MotionEvent.ACTION_DOWN -> return setButtonType(event.x, event.y)
            MotionEvent.ACTION_MOVE->{}
            // Acts on the area chosen at ACTION_DOWN; moving the finger does not change
            // buttonSelect.
            MotionEvent.ACTION_UP -> if (buttonSelect == 0) {
                // Only an idle button starts the rise animation; a record-area tap in a recording
                // state does nothing.
                if (buttonType == BUTTON_TYPE_NONE) {
                    startRecordAnimation()
                }
            } else if (buttonSelect == 1) {
                startCancelAnimation()
            } else if (buttonSelect == 2) {
                if (mListener != null) {
                    mListener?.sendRecord()
                }
            }
            else->{}
        }
        return super.onTouchEvent(event)
    }

    /**
     * In the idle state only the record circle counts; in the recording states it tests record,
     * then cancel, then send, and the first hit wins. A miss leaves buttonSelect at the send value
     * and returns false.
     */
    private fun setButtonType(x: Float, y: Float): Boolean {
        if (buttonType == BUTTON_TYPE_NONE) {
            if (isRectIn(playRectF, x, y)) {
                buttonSelect = BUTTON_SELECT_RECORD
                return true
            }
        } else if (buttonType == BUTTON_TYPE_RECORD || buttonType == BUTTON_TYPE_RECORD_FINISH) {
            if (isRectIn(playRectF, x, y)) {
                buttonSelect = BUTTON_SELECT_RECORD
                return true
            }

            if (isRectIn(cancelRectF, x, y)) {
                buttonSelect = BUTTON_SELECT_CANCEL
                return true
            }

            if (isRectIn(sendRectF, x, y)) {
                buttonSelect = BUTTON_SELECT_SEND
                return true
            }
        }
        buttonSelect = BUTTON_SELECT_SEND
        return false
    }


    private fun isRectIn(rectF: RectF, x: Float, y: Float): Boolean {
        // Edges are inclusive, so a touch exactly on a border counts as inside.
        return rectF.left <= x && x <= rectF.right && rectF.top <= y && y <= rectF.bottom
    }

    /**
     * 录制动画
     */
    fun startRecordAnimation() {
        // The state is set before the animator starts, so onDraw draws the moving circle from the
        // first frame.
        buttonType = BUTTON_TYPE_PREPARE_RECORD
        // The end value is negative, for example 40dp - 110dp = -70dp converted to pixels, so the
        // circle moves upward.
        val animator = ObjectAnimator.ofFloat(this, "recordAnimation", 0f, centerEnd - centerStart)
        animator.duration = 400
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            // Only startRecord is called here; the countdown starts only when
            // startCountDownAnimation is called.
            override fun onAnimationEnd(animation: Animator) {
                if (mListener != null) {
                    mListener?.startRecord()
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.start()
    }

     fun startCountDownAnimation() {
        buttonType = BUTTON_TYPE_RECORD
           // A single animator is reused as long as the field is non-null; startCancelAnimation
           // clears it.
           if (countDownAnimation == null){
               // Counts from duration down to 0 over duration * 1000 ms, so 15 seconds for the
               // default.
               countDownAnimation = ObjectAnimator.ofFloat(this, "countDownAnimation", duration.toFloat(), 0f)
               countDownAnimation?.setDuration(duration * 1000)
           countDownAnimation?.addListener(object : Animator.AnimatorListener {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag keeps a cancelled
            // countdown from also calling stopRecord.
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                // Reset on each start so that a reused animator can report a natural end again.
                cancelled = false
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!cancelled && mListener != null) {
                    mListener!!.stopRecord()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                if (mListener != null) {
                    mListener!!.cancelRecord()
                }
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
           }
        countDownAnimation?.start()
    }

    private fun startCancelAnimation() {
        if(countDownAnimation!=null) {
            // 动画未运行时 cancel() 不会回调 onAnimationCancel，需直接通知
            if (!countDownAnimation!!.isRunning){
                if (mListener!=null){
                    mListener!!.cancelRecord()
                }
            }
            // When the animator is running, cancel() calls onAnimationCancel, which sends
            // cancelRecord, so the listener hears about it exactly once in either branch.
            countDownAnimation!!.cancel()
            // Clearing the field makes the next countdown build a fresh animator and listener.
            countDownAnimation = null
        }else{
            if (mListener!=null){
                mListener!!.cancelRecord()
            }
        }
    }

    @Suppress("UNUSED")
    private fun setRecordAnimation(progress: Float) {
        offsetY = progress
        invalidate()
    }

    @Suppress("UNUSED")
    private fun setCountDownAnimation(progress : Float){
        countDownDuration = progress
        // Fades the side buttons in over the first quarter second: with progress 14.9 and duration
        // 15 the alpha is 0.1 * 255 * 4 = 102; from 0.25 s on it is 255.
        alphaProgress = if (duration - progress < 0.25f) ((duration - progress) * 255 * 4) else 255f
        if (progress == 0f) {
            // Reaching zero moves to the finished state, which onDraw and setButtonType handle the
            // same way as recording.
            buttonType = BUTTON_TYPE_RECORD_FINISH
        }
        invalidate()
    }

    /**
     * progress <= 0 时改变透明度，> 0 时移动圆
     */
    @Suppress("UNUSED")
    private fun setCancelAnimation(progress: Float) {
        if (progress <= 0) {
            // progress -0.5 gives alpha 255 and 0 gives alpha 0, so negative values fade the side
            // buttons out with the circle at rest.
            alphaProgress = -progress * 2.0f * 255
            offsetY = 0f
        } else {
            alphaProgress = 0f
            // Positive values move the circle by that fraction of the rise distance, for example
            // 0.5 gives half of centerEnd - centerStart.
            offsetY = (centerEnd - centerStart) * progress
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        // The height is always forced to exactly 150dp, whatever the parent asks for.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(DeviceUtils.dp2Px(context, 150f).toInt(), View.MeasureSpec.EXACTLY)
        centerStart = DeviceUtils.dp2Px(context, 110f).toFloat()
        centerEnd = DeviceUtils.dp2Px(context, 40f).toFloat()
        circleR = DeviceUtils.dp2Px(context, 30f).toFloat()
        // For example, a 90 px radius gives a 4.5 px stroke.
        strokeWidth = circleR / 20f

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val contentWidth = measuredWidth - paddingLeft - paddingRight
        // For example, a 400 px content width with no padding puts centerX at 200 and, below,
        // cancel at 100 and send at 300.
        centerX = (contentWidth / 2 + paddingLeft).toFloat()
        val cancelCenterX = centerX - contentWidth / 4f
        val sendCenterX = centerX + contentWidth / 4f

        cancelRectF.set(cancelCenterX - circleR, centerEnd - circleR, cancelCenterX + circleR, centerEnd + circleR)
        sendRectF.set(sendCenterX - circleR, centerEnd - circleR, sendCenterX + circleR, centerEnd + circleR)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.strokeWidth = strokeWidth

        when (buttonType) {
            BUTTON_TYPE_NONE -> {
                drawCircle(canvas, centerStart, 1f)
            }
            BUTTON_TYPE_PREPARE_RECORD -> {
                // Runs from 0 to 1 as the circle rises; an offset of -35dp out of -70dp gives 0.5.
                val progress = offsetY / (centerEnd - centerStart)
                // The circle's own progress runs the other way, so its arc shrinks and the icon
                // turns into text as it rises.
                drawCircle(canvas, centerStart + offsetY, 1 - progress)
                paint.color = bgColor
                // The background-colored arc grows from -30 degrees around the shrinking circle.
                canvas.drawArc(playRectF, -30f, 360 * progress, false, paint)

            }
            BUTTON_TYPE_RECORD, BUTTON_TYPE_RECORD_FINISH->{
                paint.color = bgColor
                canvas.drawCircle(centerX, centerEnd, circleR - strokeWidth, paint)
                paint.color = durationColor
                rect.set((centerX - circleR).toInt(), (centerEnd - circleR).toInt(), (centerX + circleR).toInt(), (centerEnd + circleR).toInt())
                // playRectF is inset by the stroke width so the arc stays inside rect.
                playRectF.set(rect.left + strokeWidth, rect.top + strokeWidth, rect.right - strokeWidth, rect.bottom - strokeWidth)
                paint.textSize = circleR * 2 / 3
                // For example, 7.5 s left of 15 gives a 180 degree arc, starting from the top at
                // -90 degrees.
                canvas.drawArc(playRectF, -90f, 360f * (1 - countDownDuration / duration), false, paint)
                // Rounds up, so 7.2 seconds left shows 8.
                drawText(canvas, ceil(countDownDuration.toDouble()).toInt().toString())


                //取消/发送按钮
                paint.color = bgColor
                // Alpha is set after the color because setting the color also replaces the paint's
                // alpha.
                paint.alpha = alphaProgress.toInt()
                if (cancelDrawable!=null)
                    cancelDrawable!!.alpha = alphaProgress.toInt()
                if (sendDrawable!=null)
                    sendDrawable!!.alpha = alphaProgress.toInt()
                otherButton(canvas)
                // Restores full alpha because the paint is shared with later draws.
                paint.alpha = 255
            }
            else->{}
        }

    }

    /**
     * The offsetY parameter is the circle's center y here, not the field of the same name.
     */
    private fun drawCircle(canvas: Canvas, offsetY: Float, progress: Float) {
        rect.set((centerX - circleR).toInt(), (offsetY - circleR).toInt(), (centerX + circleR).toInt(), (offsetY + circleR).toInt())
        playRectF.set(rect.left + strokeWidth, rect.top + strokeWidth, rect.right - strokeWidth, rect.bottom - strokeWidth)
        // The arc and bitmap are composited in their own layer so SRC_IN only sees the arc's
        // pixels.
        val layerId = canvas.saveLayer(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), null)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Sweeps counterclockwise from -40 degrees; progress 1 gives a 350 degree ring.
        canvas.drawArc(playRectF, -40f, -350f * progress, false, paint)
        paint.xfermode = mXfermode
        // SRC_IN keeps the bitmap only where the arc stroke has pixels, so the ring takes the
        // bitmap's look.
        canvas.drawBitmap(circleBg, null, rect, paint)
        paint.xfermode = null
        canvas.restoreToCount(layerId)
        if (progress >= 0.5f) {
            if (voiceDrawable != null) {
                // The icon grows from half-size 0 at progress 0.5 to 2r/3 at 1; at 0.75 it is r/3.
                val bSize = 2 * circleR / 3 * (progress * 2 - 1)
                if (voiceDrawable!=null) {
                    voiceDrawable!!.setBounds((centerX - bSize).toInt(), (offsetY - bSize).toInt(), (centerX + bSize).toInt(), (offsetY + bSize).toInt())
                }
                if (voiceDrawable!=null) {
                    voiceDrawable!!.draw(canvas)
                }
            }
        } else {
            if (voiceDrawable != null) {
                // Below 0.5 the text shrinks as progress rises: at 0.25 the size is r/3, and at 0
                // it is 2r/3.
                paint.textSize = 2 * circleR / 3 * (1 - 2 * progress)
                drawText(canvas, ceil(countDownDuration.toDouble()).toInt().toString())
            }
        }
    }



    private fun drawText(canvas: Canvas, title: String) {
        paint.strokeWidth = 0f
        paint.color = titleColor
        paint.style = Paint.Style.FILL
        val fontMetric = paint.fontMetricsInt
        // Putting the baseline at the center minus half of (bottom + top) centers the glyphs
        // vertically in rect.
        canvas.drawText(title, rect.centerX().toFloat(), (rect.centerY() - (fontMetric.bottom + fontMetric.top) / 2).toFloat(), paint)
        // Restores stroke drawing because the next arc uses the same paint.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
    }

    private fun otherButton(canvas: Canvas) {

        // Half-size of each side icon, for example 36 px for a 90 px radius.
        val bSize = 2 * circleR / 5
        // Both side circles share the alpha and color set in onDraw just before this call.
        canvas.drawCircle(cancelRectF.centerX(), centerEnd, circleR - strokeWidth, paint)
        canvas.drawCircle(sendRectF.centerX(), centerEnd, circleR - strokeWidth, paint)

        if (cancelDrawable != null) {
            if (cancelDrawable!=null) {
                cancelDrawable!!.setBounds((cancelRectF.centerX() - bSize).toInt(), (cancelRectF.centerY() - bSize).toInt(),(cancelRectF.centerX() + bSize).toInt(), (cancelRectF.centerY() + bSize).toInt())
            }
            if (cancelDrawable!=null) {
                cancelDrawable!!.draw(canvas)
            }
        }

        if (sendDrawable != null) {
            if (sendDrawable!=null) {
                sendDrawable!!.setBounds((sendRectF.centerX() - bSize).toInt(), (sendRectF.centerY() - bSize).toInt(), (sendRectF.centerX() + bSize).toInt(), (sendRectF.centerY() + bSize).toInt())
            }
            if (sendDrawable!=null) {
                sendDrawable!!.draw(canvas)
            }
        }
    }

    companion object {

        // 按钮类型
        const val BUTTON_TYPE_NONE = 0 // 无状态
        const val BUTTON_TYPE_PREPARE_RECORD = 1 // 准备录制
        const val BUTTON_TYPE_RECORD = 2 // 录制中
        const val BUTTON_TYPE_RECORD_FINISH = 3 // 录制完成
        /**
         * onDraw has no branch for this state, so nothing is drawn while it is set.
         */
        const val BUTTON_TYPE_RECORD_CANCEL = 4 // 取消发送

        // 选择类型
        const val BUTTON_SELECT_RECORD = 0
        const val BUTTON_SELECT_CANCEL = 1
        /**
         * This shares the value 2 with BUTTON_SELECT_SEND, so the starting buttonSelect of 2 is
         * treated as send in onTouchEvent.
         */
        const val BUTTON_SELECT_NONE = 2
        const val BUTTON_SELECT_SEND = 2
    }

}

/*
 * Draws and animates a voice-record control onto a host View's canvas: a center circle with a left
 * and a right button. It reports recording events through VoiceButtonListener. The host passes its
 * bounds to onSizeChanged, which derives every radius and rectangle, and then calls onDraw each
 * frame, which picks one drawing routine by status. Three ValueAnimators share the single
 * animation slot. startRecordAnimation moves the circle from centerStart to centerEnd,
 * startCountDownAnimation counts the recording time down, and stopCountDownAnimation moves the
 * circle back; each one first cancels whatever animator is running, which fires that animator's
 * cancel callbacks. All routines share one TextPaint and shared rectangles, so each resets the
 * stroke, color and alpha it needs, while drawButton, drawText and getButtonType read rect and
 * playRectF as the last drawing pass left them.
 */
package com.velrito.qchat.voice.ui

import android.animation.Animator
import android.animation.ValueAnimator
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
import android.view.View
import android.view.animation.LinearInterpolator
import com.velrito.qchat.R

/**
 * [description]语音按钮实现类
 */
class VoiceButtonHolder(private var context: Context,
                        private var isColour: Boolean,
                        private var startLeftDrawable: Drawable?,
                        private val startRightDrawable: Drawable?,
                        private val centerDrawable: Drawable?) {

    /** [status]是组件的各龟状态 **/
    var status = BUTTON_STATUS_NONE
    /** [voiceLeftDrawable]录音按钮左侧 **/
    var voiceLeftDrawable: Drawable? = null
    /** [voiceRightDrawable]录音按钮右侧 **/
    var voiceRightDrawable: Drawable? = null
    /**
     * Setting this to false skips the entrance animation: status jumps to BUTTON_STATUS_TO_VOICE
     * with progress 1, so the next frame draws the finished to-voice layout directly. Setting it
     * to true returns to the idle layout.
     */
    var isPreparatoryAnimation: Boolean = true
        set(value) {
            field = value
            if (value) {
                status = BUTTON_STATUS_NONE
            } else {
                status = BUTTON_STATUS_TO_VOICE
                progress = 1F
            }
        }

    /**
     * These flags matter only for drawing and hit testing in BUTTON_STATUS_NONE. The record, wait
     * and fail states draw and hit-test both side buttons whatever they hold.
     */
    var isShowLeft = true
    var isShowRight = true

    /** [voiceDrawable]中心按钮背景 **/
    private val voiceDrawable = ContextCompat.getDrawable(context, R.drawable.svg_chat_nav_voice)

    /**
     * Integer bounds of the center circle for the current frame. drawText centers on it and
     * drawConCenterCircle scales the colored bitmap into it, so drawConCenter or
     * onDrawWhenStatusRecord must set it first.
     */
    private val rect = Rect()

    /**
     * Whole view bounds; also the extent of the offscreen layer used for the colored arc.
     */
    private val layoutRect = RectF()
    /**
     * The center circle inset by strokeWidth, rebuilt on each drawConCenter or record frame.
     * drawButton and getButtonType read it, so the side icons and the touch targets follow the
     * circle's current height.
     */
    private val playRectF = RectF()
    /**
     * Squares of half-side buttonR at the centerEnd height. Drawing uses only their horizontal
     * extent, while hit testing uses the whole square.
     */
    private val leftRectF = RectF()
    private val rightRectF = RectF()

    /* 进度 */
    private var progress = 0f

    // 线宽
    private var strokeWidth = 0f

    // 按钮半径
    private var buttonR = 0f

    // 中心半径
    private var circleR = 0f

    /**
     * Base size of the center icon: callers pass imageR * 1.4 as centerR, and the text sizes are
     * derived from it.
     */
    private var imageR = 0f

    // 中间开始位置
    private var centerStart = 0f
    // 中间位置
    private var centerEnd = 0f
    private var centerX = 0f


    // 按钮触发监听
    private var listener: VoiceButtonListener? = null
    // 动画
    private var animation: ValueAnimator? = null
    // 是否有进度条
    var isHasStrokeWidth = true
    // 标题颜色，黑色
    private var titleColor: Int = Color.BLACK
    // 圆圈背景
    private var bgColor: Int = Color.parseColor("#f5f1f8")
    // 绘制录音中发光色
    private var durationColor: Int = ContextCompat.getColor(context, R.color.yellow)
    // 录音时长设置
    var duration: Long = 30L
        set(value) {
            field = value
            // A new duration also resets the remaining time to that duration, so the label reads 0
            // elapsed seconds and the record arc is empty until a countdown runs.
            voiceProgress = value.toFloat()
        }
    // 录音时长
    private var voiceProgress = 30f
    // 遮罩做图层使用
    private val mXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    // 画笔
    private val paint = TextPaint()

    // 彩色圆圈背景图
    private var circleBg: Bitmap? = null


    /**
     * The listener gets requestRecording after the to-voice animation, recordStop when the
     * countdown runs out and recordCancel when the countdown is cancelled.
     */
    fun setListener(listener: VoiceButtonListener) {
        this.listener = listener
    }

    init {
        // The bitmap is decoded only in colour mode. drawConCenterCircle, its only reader, is
        // reached only under the same flag.
        if (isColour) {
            circleBg = BitmapFactory.decodeResource(context.resources, R.mipmap.bg_voice_button_circle)
        }
        initPaint()
    }

    /**
     * Init paint
     *
     */
    private fun initPaint() {
        // STROKE is the base style for every routine; drawText switches to FILL briefly and
        // restores it. The width of 10 is replaced by strokeWidth on each onDraw.
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 10f
        paint.strokeCap = Paint.Cap.ROUND
        paint.textAlign = Paint.Align.CENTER
    }

    /**
     * 适应尺寸变化
     *
     */
    fun onSizeChanged(rect: Rect) {
        layoutRect.set(rect)
        val layoutWidth = rect.right - rect.left.toFloat()
        val layoutHeight = rect.bottom - rect.top.toFloat()

        // Example with width 500 and height 300: circleR 50, imageR 20, endOffset (300 - 25) / 9 ≈
        // 30.6, centerStart ≈ 219.4, centerEnd ≈ 80.6, strokeWidth ≈ 3.1, buttonOffset 125 and
        // buttonR 40.
        circleR = layoutWidth / 10

        imageR = circleR * 2 / 5

        // Both centers come from the height alone, not offset by rect.top. At centerStart the
        // circle's bottom edge sits endOffset above the bottom; at centerEnd its top edge sits
        // endOffset below the top.
        val endOffset = (layoutHeight - circleR / 2) / 9

        // 语音栏底部开始位置
        centerStart = layoutHeight - circleR - endOffset

        // 语音栏中间位置
        centerEnd = circleR + endOffset

        // 线宽
        strokeWidth = circleR / 16

        centerX = rect.centerX().toFloat()

        // 左右按钮距中心的水平偏移
        val buttonOffset = layoutWidth / 4

        buttonR = circleR * 4 / 5

        // Each side button is centered buttonOffset left or right of centerX.
        leftRectF.set(centerX - buttonOffset - buttonR,
                centerEnd - buttonR,
                centerX - buttonOffset + buttonR,
                centerEnd + buttonR)

        rightRectF.set(centerX + buttonOffset - buttonR,
                centerEnd - buttonR,
                centerX + buttonOffset + buttonR,
                centerEnd + buttonR)
    }

    fun onDraw(canvas: Canvas) {
        // Routines leave stroke width and color changed, so both are reset before every frame. Any
        // status not listed draws nothing.
        paint.strokeWidth = strokeWidth
        paint.color = titleColor


        when (status) {
            BUTTON_STATUS_NONE -> onDrawWhenStatusNone(canvas)
            BUTTON_STATUS_RECORD -> onDrawWhenStatusRecord(canvas)
            BUTTON_STATUS_RECORD_WAIT -> onDrawWhenStatusWait(canvas)
            BUTTON_STATUS_TO_VOICE,
            BUTTON_STATUS_RECORD_FINISH -> onDrawWhenStatusFinishOrToVoiceLayout(canvas)
            BUTTON_STATUS_RECORD_FAIL -> onDrawWhenStatusFail(canvas)
        }
    }


    /**
     * 中间初始状态，没有按钮绘制动画
     *
     */
    private fun onDrawWhenStatusNone(canvas: Canvas) {
        // At progress 0 the circle sits at centerStart with a full-size icon. This call also sets
        // playRectF, which drawButton reads for the side icons' height, so it must come first.
        if (centerDrawable != null) {
            drawConCenter(canvas, 0.0f, true, isColour, centerDrawable, imageR * 1.4f)
        } else {
            drawConCenter(canvas, 0.0f, true, isColour, voiceDrawable, imageR * 1.4f)
        }
        if (isShowLeft) {
            if (startLeftDrawable != null) {
                drawButton(canvas, startLeftDrawable, leftRectF, false)
            } else {
                drawButton(canvas, voiceLeftDrawable, leftRectF, false)
            }
        }
        if (isShowRight) {
            if (startRightDrawable != null) {
                drawButton(canvas, startRightDrawable, rightRectF, false)
            } else {
                drawButton(canvas, voiceRightDrawable, rightRectF, false)
            }
        }
    }

    /**
     * 录音结束或者录音栏
     * 显示左右按钮
     */
    private fun onDrawWhenStatusFinishOrToVoiceLayout(canvas: Canvas) {
        // progress runs 0→1 in startRecordAnimation and 1→0 in stopCountDownAnimation. It drives
        // both the circle's movement and the swap of the side icons.
        if (centerDrawable != null) {
            drawConCenter(canvas, progress, true, isColour, centerDrawable, imageR * 1.4f)
        } else {
            drawConCenter(canvas, progress, true, isColour, voiceDrawable, imageR * 1.4f)
        }

        // Below 0.3 the start icons are drawn at alpha 255, because the inner check for above 0.7
        // can never hold here. From 0.3 to 0.7 no side icons are drawn, and above 0.7 the voice
        // icons fade in.
        if (progress < 0.3f) {
            var alpha = 255
            if (progress > 0.7f) {
                alpha = ((progress * 10 - 7) / 3 * 255).toInt()
            }
            paint.color = bgColor
            if (!isShowLeft) {
                paint.alpha = alpha
            }
            drawButton(canvas, startLeftDrawable, leftRectF, false)

            if (!isShowRight) {
                paint.alpha = alpha
            } else {
                paint.alpha = 255
            }
            drawButton(canvas, startRightDrawable, rightRectF, false)
        } else if (progress > 0.7f) {
            paint.color = bgColor
            // Progress 0.85 gives (8.5 - 7) / 3 * 255 = 127; 0.7 gives 0 and 1 gives 255.
            paint.alpha = ((progress * 10 - 7) / 3 * 255).toInt()
            drawButton(canvas, voiceLeftDrawable, leftRectF, false)
            drawButton(canvas, voiceRightDrawable, rightRectF, false)
        }
        // A ring around each side button grows from -30 degrees with progress and is a full circle
        // at progress 1. It is centered on playRectF's height, so it travels with the center
        // circle.
        paint.alpha = 255
        paint.color = bgColor
        canvas.drawArc(leftRectF.left, playRectF.centerY() - buttonR, leftRectF.right,
                playRectF.centerY() + buttonR, -30f, 360 * progress, false,
                paint)

        canvas.drawArc(rightRectF.left, playRectF.centerY() - buttonR, rightRectF.right,
                playRectF.centerY() + buttonR, -30f, 360 * progress, false,
                paint)
    }


    /**
     * 录音等待状态
     *
     */
    private fun onDrawWhenStatusWait(canvas: Canvas) {
        // Wait state: outlined side buttons, a thin ring at centerEnd and the fixed label. rect is
        // not rebuilt here, so the label is centered where the last record or drawConCenter frame
        // left it.
        paint.color = bgColor
        // 左右按钮
        drawButton(canvas, voiceLeftDrawable, leftRectF, true)
        drawButton(canvas, voiceRightDrawable, rightRectF, true)

        // 大圆圈
        paint.strokeWidth = strokeWidth / 2
        paint.textSize = imageR
        canvas.drawCircle(centerX, centerEnd, circleR - strokeWidth, paint)
        paint.strokeWidth = strokeWidth
        drawText(canvas, "重录")
    }


    /**
     * Record绘制
     *
     */
    private fun onDrawWhenStatusRecord(canvas: Canvas) {
        // Background ring, then a durationColor arc from the top that sweeps the elapsed fraction.
        // With duration 30 and voiceProgress 12.5 the sweep is 360 * (1 - 12.5 / 30) = 210 degrees
        // and the label reads floor(17.5) = 17.
        paint.color = bgColor
        paint.strokeWidth = strokeWidth / 2
        canvas.drawCircle(centerX, centerEnd, circleR - strokeWidth, paint)
        paint.strokeWidth = strokeWidth
        paint.color = durationColor
        // rect and playRectF are rebuilt at centerEnd so that the drawButton and drawText calls
        // below line up with the top position.
        rect.set((centerX - circleR).toInt(), (centerEnd - circleR).toInt(),
                (centerX + circleR).toInt(), (centerEnd + circleR).toInt())

        playRectF.set(rect.left + strokeWidth, rect.top + strokeWidth,
                rect.right - strokeWidth, rect.bottom - strokeWidth)

        paint.textSize = imageR * 1.4f * 1.5f
        canvas.drawArc(playRectF, -90f, 360 * (1 - (voiceProgress / duration)), false, paint)

        paint.color = bgColor
        drawButton(canvas, voiceLeftDrawable, leftRectF, true)
        drawButton(canvas, voiceRightDrawable, rightRectF, true)

        drawText(canvas, Math.floor((duration - voiceProgress).toDouble()).toInt().toString())
    }


    /**
     * Fail draw
     *
     */
    private fun onDrawWhenStatusFail(canvas: Canvas) {
        // Fail state draws the same as the wait state; only the order of setting textSize differs.
        paint.color = bgColor
        paint.textSize = imageR
        // 左右按钮，横向剧中
        drawButton(canvas, voiceLeftDrawable, leftRectF, true)
        drawButton(canvas, voiceRightDrawable, rightRectF, true)

        // 大圆圈
        paint.strokeWidth = strokeWidth / 2
        canvas.drawCircle(centerX, centerEnd, circleR - strokeWidth, paint)
        paint.strokeWidth = strokeWidth
        drawText(canvas, "重录")
    }

    /**
     * Draw button for voice layout
     *
     */
    private fun drawButton(canvas: Canvas,
                           drawable: Drawable?,
                           rectF: RectF,
                           isDrawCircle: Boolean) {
        // A null drawable draws nothing, not even the outline circle.
        if (drawable == null) {
            return
        }
        // The outline radius is half the rectangle's width (buttonR). It is centered horizontally
        // on the rectangle and vertically on playRectF.
        if (isDrawCircle) {
            paint.strokeWidth = strokeWidth / 2
            canvas.drawCircle(rectF.centerX(),
                    playRectF.centerY(), (rectF.right - rectF.left) / 2, paint)
            paint.strokeWidth = strokeWidth
        }
        // The icon's half-size is buttonR * 2 / 5, which is 16 when buttonR is 40. Copying the
        // paint's alpha lets the caller's fade reach the icon.
        val r = buttonR * 2 / 5
        drawable.alpha = paint.alpha
        drawable.setBounds((rectF.centerX() - r).toInt(), (playRectF.centerY() - r).toInt(),
                (rectF.centerX() + r).toInt(), (playRectF.centerY() + r).toInt())
        drawable.draw(canvas)
    }


    /**
     * Draw con center
     *
     * @param canvas
     * @param progress
     * @param isHasStrokeWidth
     */
    private fun drawConCenter(canvas: Canvas,
                              progress: Float,
                              isHasStrokeWidth: Boolean,
                              isColour: Boolean,
                              drawable: Drawable?,
                              centerR: Float) {
        // Linear interpolation from centerStart to centerEnd. With 219.4 and 80.6, progress 0.5
        // gives 219.4 - 138.8 * 0.5 ≈ 150.
        val centerMove = centerStart - (centerStart - centerEnd) * progress

        rect.set((centerX - circleR).toInt(), (centerMove - circleR).toInt(),
                (centerX + circleR).toInt(), (centerMove + circleR).toInt())

        playRectF.set(rect.left + strokeWidth, rect.top + strokeWidth,
                rect.right - strokeWidth, rect.bottom - strokeWidth)

        paint.color = bgColor
        paint.strokeWidth = strokeWidth / 2
        // A bgColor track arc that grows clockwise from -30 degrees as progress rises.
        canvas.drawArc(playRectF, -30f, 360 * progress, false, paint)
        paint.strokeWidth = strokeWidth
        paint.color = titleColor
        // In the first half the icon shrinks to nothing; in the second half the elapsed-seconds
        // text grows. With centerR 28, progress 0.25 gives r = 14, and progress 1 gives textSize 3
        // * 28 * 0.5 = 42.
        if (progress < 0.5) {
            if (drawable != null) {
                val r = centerR * (1 - 2 * progress)
                drawable.setBounds(
                        (centerX - r).toInt(),
                        (centerMove - r).toInt(),
                        (centerX + r).toInt(),
                        (centerMove + r).toInt())
                drawable.draw(canvas)
            }
        } else {
            paint.textSize = 3 * centerR * (progress - 0.5f)
            drawText(canvas, Math.floor((duration - voiceProgress).toDouble()).toInt().toString())
        }
        // The plain path draws a titleColor arc with sweep 360 * (progress - 1). That sweep is
        // negative: a full circle at 0, shrinking to nothing at 1.
        if (isColour) {
            drawConCenterCircle(canvas, progress)
        } else if (isHasStrokeWidth) {
            paint.strokeWidth = strokeWidth
            canvas.drawArc(playRectF, -30f, 360 * (progress - 1), false, paint)
        }
    }


    /**
     * 大圈内设置
     *
     */
    private fun drawConCenterCircle(canvas: Canvas, progress: Float) {
        // The arc is drawn into an offscreen layer. The bitmap is then drawn with SRC_IN, which
        // keeps bitmap pixels only where the arc was painted, so the arc takes the bitmap's
        // colors. restoreToCount composites the result. The sweep of -350 * (1 - progress) is
        // largest at 0 and empty at 1.
        val layerId = canvas.saveLayer(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect
                .bottom, null)
        canvas.drawArc(playRectF, -40f, -350 * (1 - progress), false, paint)
        paint.xfermode = mXfermode //此处为XferMode对象
        canvas.drawBitmap(circleBg, null, rect, paint)
        paint.xfermode = null //用完及时清除Xfermode
        canvas.restoreToCount(layerId)
    }

    private fun drawText(canvas: Canvas, text: String) {
        // The baseline is rect's centerY minus half of (bottom + top). Since top is negative and
        // bottom positive, this centers the glyphs vertically. Style and width are put back
        // afterwards for the stroke routines.
        paint.strokeWidth = 0f
        paint.color = titleColor
        paint.style = Paint.Style.FILL
        val mMetrics = paint.fontMetricsInt
        canvas.drawText(text, rect.centerX().toFloat(),
                (rect.centerY() - (mMetrics.bottom + mMetrics.top) / 2).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
    }


    /**
     * Start record animation
     *
     */
    fun startRecordAnimation(view: View) {
        // status is set before cancelling, so a running countdown's cancel path keeps TO_VOICE
        // instead of moving to the wait status.
        status = BUTTON_STATUS_TO_VOICE

        cancelCountDownAnimation()

        animation = ValueAnimator.ofFloat(0f, 1f)
        animation?.addUpdateListener { animation ->
            progress = animation.animatedValue as Float
            view.invalidate()
        }

        animation?.duration = 600
        animation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // On cancel, Android calls onAnimationCancel and then onAnimationEnd. The flag makes
            // requestRecording fire once, whether the animation ends or is cancelled.
            private var canceled = false

            override fun onAnimationEnd(animation: Animator?) {
                if (!canceled) {
                    listener?.requestRecording()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                canceled = true
                listener?.requestRecording()
            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        animation?.start()
    }


    /**
     * 录音时间动画
     *
     */
    fun startCountDownAnimation(view: View) {
        status = BUTTON_STATUS_RECORD

        cancelCountDownAnimation()

        // The value falls from duration to 0 over duration seconds at a linear rate, so
        // voiceProgress is the remaining time in seconds.
        animation = ValueAnimator.ofFloat(duration.toFloat(), 0f)
        animation?.duration = duration * 1000
        animation?.addUpdateListener { animation ->
            voiceProgress = animation.animatedValue as Float
            view.invalidate()
        }

        animation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            private var canceled = false

            override fun onAnimationEnd(animation: Animator?) {
                if (canceled) {
                    // A cancel keeps a status the caller set first (fail, finish, to-voice); a
                    // recording stopped early still moves to the wait status.
                    if (status == BUTTON_STATUS_RECORD) {
                        status = BUTTON_STATUS_RECORD_WAIT
                    }
                    return
                }
                // The slot is cleared before recordStop, so a call to cancelCountDownAnimation
                // from the listener finds nothing to cancel.
                this@VoiceButtonHolder.animation = null
                listener?.recordStop()
                // If recordStop leads to recordFail, the fail status is kept instead of the wait
                // status.
                if (status != BUTTON_STATUS_RECORD_FAIL) {
                    status = BUTTON_STATUS_RECORD_WAIT
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                // These callbacks run inside cancelCountDownAnimation, so recordFail,
                // stopCountDownAnimation or a new start that replaces the countdown also reports
                // recordCancel.
                canceled = true
                this@VoiceButtonHolder.animation = null
                listener?.recordCancel()
            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        animation?.interpolator = LinearInterpolator()
        animation?.start()
    }


    /**
     * Cancel count down animation
     *
     */
    fun cancelCountDownAnimation() {
        // Cancels whatever animator holds the slot (to-voice, countdown or return). Its cancel
        // listener fires at once, and then the slot is cleared.
        if (animation != null) {
            animation?.isRunning!!
            animation?.cancel()
            animation = null
        }
    }


    /**
     * Record fail
     *
     */
    fun recordFail() {
        // status is set before cancelling, so the countdown's cancel path keeps the fail status
        // and still reports recordCancel.
        status = BUTTON_STATUS_RECORD_FAIL
        cancelCountDownAnimation()
    }

    /**
     * Stop count down animation
     *
     */
    fun stopCountDownAnimation(view: View) {
        // status is set before cancelling so the countdown's cancel path keeps the finish status.
        // progress then runs 1→0, shrinking the label and moving the circle back to centerStart.
        // The empty listener leaves the finish status in place after that.
        status = BUTTON_STATUS_RECORD_FINISH

        cancelCountDownAnimation()

        animation = ValueAnimator.ofFloat(1f, 0f)
        animation?.addUpdateListener { animation ->
            progress = animation.animatedValue as Float
            view.invalidate()
        }

        animation?.duration = 600
        animation?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        animation?.start()
    }

    /**
     * 获取触点所在的按钮
     *
     */
    fun getButtonType(x: Float, y: Float): Int {
        // The center target is playRectF as last drawn. The idle state honors the show flags, the
        // record, wait and fail states always test both side buttons, and the to-voice and finish
        // states report no button.
        return when (status) {
            BUTTON_STATUS_NONE -> {
                when {
                    isRectIn(playRectF, x, y) -> BUTTON_SELECT_CENTER
                    isShowLeft && isRectIn(leftRectF, x, y) -> BUTTON_SELECT_LEFT
                    isShowRight && isRectIn(rightRectF, x, y) -> BUTTON_SELECT_RIGHT
                    else -> BUTTON_SELECT_NONE
                }
            }
            BUTTON_STATUS_RECORD,
            BUTTON_STATUS_RECORD_WAIT,
            BUTTON_STATUS_RECORD_FAIL -> {
                when {
                    isRectIn(playRectF, x, y) -> BUTTON_SELECT_CENTER
                    isRectIn(leftRectF, x, y) -> BUTTON_SELECT_LEFT
                    isRectIn(rightRectF, x, y) -> BUTTON_SELECT_RIGHT
                    else -> BUTTON_SELECT_NONE
                }
            }
            else -> {
                BUTTON_SELECT_NONE
            }
        }
    }

    /**
     * Is rect in boolean
     *
     */
    private fun isRectIn(rectF: RectF, x: Float, y: Float): Boolean {
        // Both edges count as inside.
        return x in rectF.left..rectF.right && y in rectF.top..rectF.bottom

    }


    /**
     * Callbacks driven by the three animators, as described for setListener.
     */
    interface VoiceButtonListener {
        fun requestRecording()
        fun recordStop()
        fun recordCancel()
    }


    /**
     * Statuses are compared only for equality. The selection codes are separate, and 0 means the
     * center, not no selection.
     */
    companion object {
        /** 按钮状态，未选择 **/
        const val BUTTON_STATUS_NONE = 0x00
        /** 按钮状态，触发录音播放动画 **/
        const val BUTTON_STATUS_TO_VOICE = 0x02
        /** 按钮状态，正在录音，录音绘制 **/
        const val BUTTON_STATUS_RECORD = 0x03
        /** 按钮状态，录音结束 **/
        const val BUTTON_STATUS_RECORD_FINISH = 0x04
        /** 按钮状态，输入等待 **/
        const val BUTTON_STATUS_RECORD_WAIT = 0x05
        /** 录音异常 **/
        const val BUTTON_STATUS_RECORD_FAIL = 0x07

        /** 按钮选择，中心点选择 **/
        const val BUTTON_SELECT_CENTER = 0x0
        /** 按钮选择，左侧 **/
        const val BUTTON_SELECT_LEFT = 0x01
        /** 按钮选择，右侧 **/
        const val BUTTON_SELECT_RIGHT = 0x02
        /** 按钮点击，无选择 **/
        const val BUTTON_SELECT_NONE = 0x03
    }
}

/*
 * Draws one voice clip as a tappable control and drives shared playback for it, in a bar layout
 * (logo circle, then the duration, or while playing a draggable progress line) or an annular
 * layout (logo circle with a three-frame animated icon and the duration). setMessage stores the
 * source object and its duration, and startAudioPlay resolves a local file, through
 * MediaDownloader where needed, and hands it with this view as listener to AudioPlayer.INSTANCE.
 * The player's start, progress, stop and completion callbacks alone change status and progress,
 * then post a relayout and redraw, because measured width depends on status. onSizeChanged
 * computes the circle rectangle, bar ends and icon bounds that touch handling and drawing both
 * read, so those need a layout pass first. A touch is classified on ACTION_DOWN, and ACTION_UP or
 * ACTION_MOVE then act on that stored region.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.tint
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.util.getDataFormatMMss
import com.velrito.qchat.common.util.showTimeAndBasis
import com.velrito.qchat.manager.media.MediaDownloader
import com.velrito.qchat.voice.AudioPlayer
import com.velrito.qchat.voice.PopupVoiceBean
import com.velrito.qchat.voiceimg.model.VIContentModel

/**
 * 音频播放view
 * 如果需要左右padding需要paddingSpace控制传入
 */
class AudioPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr), AudioPlayer.AudioPlayerListener {


    /**
     * Idle icon in both layouts and third frame of the annular playing animation; player1 and
     * player2 are the other frames and playering is the bar-type playing icon. Each is mutated so
     * that tinting it leaves other drawables loaded from the same resource untouched.
     */
    private var player: Drawable? = null
    private val player1: Drawable?
    private val player2: Drawable?
    private val playering: Drawable?
    private val cornerMarkerDrawable: Drawable?


    private var audioSize: Int = 0
    /**
     * Playback position as a percentage in 0..100, written by the progress callback and by touch
     * seeks, and reset to 0 on start, stop and completion.
     */
    private var progress: Float = 0.toFloat()
    /**
     * Radius of the logo circle, half the content height; cornerMarkerR is three quarters of it
     * and sets the thumb's half-width.
     */
    private var rectCircleR: Float = 0.toFloat()
    private var cornerMarkerR: Float = 0.toFloat()
    /**
     * Horizontal pixel range of the progress line, computed in onSizeChanged and used for drawing,
     * hit testing and converting a touch x into a percentage.
     */
    private var barStart: Float = 0.toFloat()
    private var barEnd: Float = 0.toFloat()

    /**
     * Moves between STATUS_NONE and STATUS_PLAY only in the player callbacks, never directly on a
     * tap.
     */
    private var status = STATUS_NONE
    private var barBackground: Int
    private var circleBackground: Int
    private var barProgress: Int
    private var cornerMarker: Int
    private var circleLogoColor: Int
    private var textColor: Int
    /**
     * Gap between the circle and the text or bar, which also widens the logo's tap zone on each
     * side; circleSpace insets the icon inside the circle.
     */
    private var barSpace: Float
    private var circleSpace: Float
    private var textSize: Float
    private val rectCircleF = RectF()
    private val mPaint: TextPaint
    private var type = BAR_TYPE

    /**
     * Source of the clip; its runtime type picks the branch in startAudioPlay, and when it is null
     * nothing plays.
     */
    private var data: Any? = null
    /**
     * 开关
     */
    private var isEnabledClick = true

    /**
     * Kept from ACTION_DOWN so that later UP and MOVE events act on the region where the press
     * began, even after the finger leaves it.
     */
    private var clickType = CLICK_TYPE_NONE

    /**
     * Extra width added in onMeasure; when isLeftSpace is set it also shifts the circle right by
     * this amount in onSizeChanged.
     */
    private var paddingSpace = 0f

    private var isLeftSpace = false
    private var isRightSpace = false

    /**
     * Defaults are set before the XML attributes are read so that each attribute falls back to
     * them, and tinting comes after so that a colour set in XML reaches the icons.
     */
    init {
        player = ContextCompat.getDrawable(context, R.drawable.svg_msg_audio_playing_3)?.mutate()
        player1 = ContextCompat.getDrawable(context, R.drawable.svg_msg_audio_playing_1)?.mutate()
        player2 = ContextCompat.getDrawable(context, R.drawable.svg_msg_audio_playing_2)?.mutate()
        playering = ContextCompat.getDrawable(context, R.drawable.svg_audio_playing)?.mutate()
        cornerMarkerDrawable = ContextCompat.getDrawable(context, R.drawable.svg_voiceimg_seekbar_thumb)?.mutate()
        barBackground = Color.parseColor("#EDEDED")
        circleBackground = Color.parseColor("#f4f4f3")
        barProgress = ContextCompat.getColor(context, R.color.yellow)
        circleLogoColor = ContextCompat.getColor(context, R.color.yellow)
        cornerMarker = Color.parseColor("#881D1D1D")
        textColor = Color.BLACK
        barSpace = DeviceUtils.dp2Px(context, 6f).toFloat()
        circleSpace = DeviceUtils.dp2Px(context, 4f).toFloat()
        textSize = DeviceUtils.sp2px(context, 14f).toFloat()
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioPlayerView, defStyleAttr, 0)
        try {
            type = typedArray.getInt(R.styleable.AudioPlayerView_audio_type, type)
            barBackground = typedArray.getColor(R.styleable.AudioPlayerView_audio_bar_background_color, barBackground)
            barProgress = typedArray.getColor(R.styleable.AudioPlayerView_audio_progress_color, barProgress)
            circleLogoColor = typedArray.getColor(R.styleable.AudioPlayerView_audio_circle_logo_color, circleLogoColor)
            cornerMarker = typedArray.getColor(R.styleable.AudioPlayerView_audio_corner_marker_color, cornerMarker)
            circleBackground = typedArray.getColor(R.styleable.AudioPlayerView_audio_circle_background_color, circleBackground)
            textColor = typedArray.getColor(R.styleable.AudioPlayerView_audio_text_color, textColor)
            barSpace = typedArray.getDimension(R.styleable.AudioPlayerView_audio_bar_margin_circle, barSpace)
            circleSpace = typedArray.getDimension(R.styleable.AudioPlayerView_audio_logo_margin_circle, circleSpace)
            paddingSpace = typedArray.getDimension(R.styleable.AudioPlayerView_audio_width_space, paddingSpace)

            isLeftSpace = typedArray.getBoolean(R.styleable.AudioPlayerView_audio_is_draw_left_space, isLeftSpace)
            isRightSpace = typedArray.getBoolean(R.styleable.AudioPlayerView_audio_is_draw_right_space, isRightSpace)
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle()
        }

        if (player != null) {
            player!!.tint(circleLogoColor)
        }

        if (playering != null) {
            playering.tint(circleLogoColor)
        }

        if (player1 != null) {
            player1.tint(circleLogoColor)
        }
        if (player2 != null) {
            player2.tint(circleLogoColor)
        }

        cornerMarkerDrawable?.let { it.tint(cornerMarker) }

        // mPaint is a val assigned here, so initPaint must run after this assignment.
        mPaint = TextPaint()
        initPaint()
    }

    /**
     * 设置是否可以进行点击播放播放
     */
    fun setEnabledClick(enabledClick: Boolean) {
        isEnabledClick = enabledClick
    }

    /**
     * For ANNULAR_TYPE with either space flag, paddingSpace becomes a quarter of DeviceUtils.width
     * scaled by getAudioWidth(duration, 15), so a 15-second clip adds exactly a quarter; BAR_TYPE
     * leaves paddingSpace as it was. requestLayout follows because measured width depends on both
     * values.
     */
    fun setType(type: Int, duration: Int) {
        this.type = type
        if (type == ANNULAR_TYPE) {
            paddingSpace = (if (isLeftSpace || isRightSpace)
                DeviceUtils.width / 4.0f * getAudioWidth(
                    duration.toFloat(),
                    15f
                )
            else
                0f).toFloat()
        }
        requestLayout()
    }

    /**
     * Each overload only stores the source and its duration and requests neither layout nor
     * redraw. audioSize is read as seconds, since getProgressByMotionEventX multiplies it by 1000
     * to reach milliseconds.
     */
    fun setMessage(message: MessageModel) {
        this.data = message
        audioSize = message.media.audio.duration
    }

    fun setMessage(model: PopupVoiceBean) {
        this.data = model
        audioSize = model.duration
    }

    fun setMessage(viContentModel: VIContentModel) {
        this.data = viContentModel
        audioSize = viContentModel.duration
    }


    private fun initPaint() {
        mPaint.textAlign = Paint.Align.CENTER
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
    }

    /**
     * Only a playing bar view takes its width from the parent, raised to at least half of
     * DeviceUtils.width; every other case sizes itself as circle diameter (the height) plus
     * barSpace, text width, paddingSpace and horizontal padding. Example: height 40, barSpace 6,
     * text 30 and no padding give width 76.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var widthMeasureSpec = widthMeasureSpec
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        // A wider width from the parent is kept unchanged; only narrower widths are replaced with
        // an exact half of DeviceUtils.width.
        if (type == BAR_TYPE && status == STATUS_PLAY) {
            if (widthSize <= DeviceUtils.width / 2) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(DeviceUtils.width / 2, MeasureSpec.EXACTLY)
            }
        } else if (type == ANNULAR_TYPE) {
            mPaint.textSize = textSize
            val measureHeight = MeasureSpec.getSize(heightMeasureSpec)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                (measureHeight + barSpace + mPaint.measureText(audioSize.showTimeAndBasis()) + paddingSpace
                        + paddingLeft.toFloat() + paddingRight.toFloat()).toInt(), MeasureSpec.EXACTLY
            )
        } else {
            mPaint.textSize = textSize
            val measureHeight = MeasureSpec.getSize(heightMeasureSpec)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                (measureHeight + barSpace + mPaint.measureText(audioSize.showTimeAndBasis()) + paddingSpace
                        + paddingLeft.toFloat() + paddingRight.toFloat()).toInt(), MeasureSpec.EXACTLY
            )
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        var paddingLeft = this.paddingLeft
        val paddingTop = this.paddingTop
        val paddingRight = this.paddingRight
        val paddingBottom = this.paddingBottom

        // Only the left offset takes paddingSpace; on the right it is just extra width from
        // onMeasure.
        paddingLeft = if (isLeftSpace) (paddingLeft + paddingSpace).toInt() else paddingLeft

        // The circle is a square of side content height at the left edge. Example: h 100 with 10
        // px top and bottom padding gives radius 40, an 80 px square and a cornerMarkerR of 30.
        rectCircleR = (h - paddingTop - paddingBottom).toFloat() / 2
        cornerMarkerR = rectCircleR * 3 / 4
        rectCircleF.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            (paddingLeft + h - paddingTop - paddingBottom).toFloat(),
            (h - paddingBottom).toFloat()
        )
        barStart = rectCircleF.right + barSpace
        // Leaves paddingRight and cornerMarkerR, so the thumb drawn at barEnd stays inside the
        // view.
        barEnd = w.toFloat() - paddingRight - cornerMarkerR
        // All four icons share one box inset by circleSpace, so switching frames never moves the
        // icon.
        player?.setBounds(
            (rectCircleF.left + circleSpace).toInt(),
            (rectCircleF.top + circleSpace).toInt(),
            (rectCircleF.right - circleSpace).toInt(),
            (rectCircleF.bottom - circleSpace).toInt()
        )
        player1?.setBounds(
            (rectCircleF.left + circleSpace).toInt(),
            (rectCircleF.top + circleSpace).toInt(),
            (rectCircleF.right - circleSpace).toInt(),
            (rectCircleF.bottom - circleSpace).toInt()
        )
        player2?.setBounds(
            (rectCircleF.left + circleSpace).toInt(),
            (rectCircleF.top + circleSpace).toInt(),
            (rectCircleF.right - circleSpace).toInt(),
            (rectCircleF.bottom - circleSpace).toInt()
        )
        playering?.setBounds(
            (rectCircleF.left + circleSpace).toInt(),
            (rectCircleF.top + circleSpace).toInt(),
            (rectCircleF.right - circleSpace).toInt(),
            (rectCircleF.bottom - circleSpace).toInt()
        )
        // Used as the width of the bar lines, which initPaint gives round caps.
        mPaint.strokeWidth = (rectCircleR / 5)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {
            // The gesture is claimed by returning true only over the logo when clicks are enabled,
            // or over the bar whatever isEnabledClick says; otherwise the event goes to the
            // default View handling.
            MotionEvent.ACTION_DOWN -> {
                //1 判断点击位置类型
                clickType = getClickType(event.x)
                if (isEnabledClick) {
                    if (clickType != CLICK_TYPE_NONE) {
                        return true
                    }
                } else if (clickType == CLICK_TYPE_PROGRESS_BAR) {
                    return true
                }
            }
            // Only ACTION_UP acts on the press; a cancelled press does not toggle playback.
            MotionEvent.ACTION_UP -> {
                //2 点击开始播放和停止
                when (clickType) {
                    // Toggles playback; status changes later through the player's start or stop
                    // callback, not here.
                    CLICK_TYPE_BUTTON -> if (isEnabledClick) {
                        when (status) {
                            STATUS_NONE -> {
                                invalidate()
                                startAudioPlay()
                            }

                            STATUS_PLAY -> stopAudioPlayer()
                        }
                    }
                    CLICK_TYPE_PROGRESS_BAR -> {
                        // The percentage is stored by getProgressByMotionEventX before invalidate,
                        // so the thumb moves at once without waiting for a progress callback.
                        seekAudioPlayerTo(getProgressByMotionEventX(event.x))
                        invalidate()
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> if (clickType == CLICK_TYPE_PROGRESS_BAR) {
                seekAudioPlayerTo(getProgressByMotionEventX(event.x))
                invalidate()
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * event.getX()转音乐播放进度 毫秒
     */
    private fun getProgressByMotionEventX(x: Float): Int {
        // progress is a percentage of the bar, so x = barStart gives 0 and x = barEnd gives 100;
        // touches past either end (ACTION_MOVE keeps reporting them) are held to 0..100.
        progress = ((x - barStart) * 100 / (barEnd - barStart)).coerceIn(0f, 100f)
        // Converts the percentage to milliseconds. Example: barStart 100, barEnd 500, x 300 give
        // 50, and with audioSize 20 the result is 50 * 20 * 1000 / 100 = 10000.
        return (progress * audioSize * 1000 / 100).toInt()
    }

    /**
     * Same toggle as a logo tap, but for callers in code and without the isEnabledClick check.
     */
    fun startOrStopAudioPlay() {
        when (status) {
            STATUS_NONE -> {
                invalidate()
                startAudioPlay()
            }

            STATUS_PLAY -> stopAudioPlayer()
        }
    }


    /**
     * Message, moment and VI content sources are downloaded or located by MediaDownloader and
     * played from the returned path; a failure shows a toast, and a success with a null path does
     * nothing.
     */
    fun startAudioPlay() {
        if (data is MessageModel) {
            val message = data as MessageModel
            MediaDownloader.INSTANCE.prepareMessage(message) { success, audioPath ->
                if (success) {
                    if (audioPath != null) {
                        start(audioPath)
                    }
                } else {
                    QChatToast.getInstance().show("音频文件下载失败")
                }
            }

        } else if (data is CircleMomentModel) {
            val circleMomentModel = data as CircleMomentModel
            MediaDownloader.INSTANCE.prepareMedia(
                circleMomentModel.audios!![0],
                4
            ) { success, audioPath ->
                if (success) {
                    if (audioPath != null) {
                        start(audioPath)
                    }
                } else {
                    QChatToast.getInstance().show("音频文件下载失败")
                }
            }

        } else if (data is VIContentModel) {
            val viContentModel = data as VIContentModel
            MediaDownloader.INSTANCE.prepareMedia(
                viContentModel,
                4
            ) { success, audioPath ->
                if (success) {
                    if (audioPath != null) {
                        start(audioPath)
                    }
                } else {
                    QChatToast.getInstance().show("音频文件下载失败")
                }
            }
        } else if (data is PopupVoiceBean) {
            // A PopupVoiceBean already holds a local path and is played directly, but only with a
            // non-empty path and a positive duration.
            val voiceBean = data as PopupVoiceBean?
            if (voiceBean!!.path.isNotEmpty() && voiceBean!!.duration > 0) {
                start(voiceBean.path)
            }
        }


    }

    private fun start(path: String) {
        // Registers this view as the listener, so the player's callbacks come back to the override
        // start(), progress(), stop() and completion() below.
        AudioPlayer.INSTANCE.start(this, path)
    }

    /**
     * 获取点击类型
     *
     * @return 类型
     */
    private fun getClickType(x: Float): Int {

        //圆形logo点击
        return if (x >= rectCircleF.left - barSpace && x <= rectCircleF.right + barSpace) {
            // The logo zone is tested first and extends barSpace past each side of the circle, so
            // it wins at x == barStart, where the bar zone begins.
            CLICK_TYPE_BUTTON
            //bar进度点击
        } else if (x >= barStart && x <= barEnd && type == BAR_TYPE) {
            // Only BAR_TYPE has a seekable region; in ANNULAR_TYPE a touch outside the logo zone
            // returns CLICK_TYPE_NONE.
            CLICK_TYPE_PROGRESS_BAR
        } else {
            CLICK_TYPE_NONE
        }
    }

    /**
     * The background circle is drawn in every state before the layout-specific icon and text.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mPaint.color = circleBackground
        canvas.drawCircle(rectCircleF.centerX(), rectCircleF.centerY(), rectCircleR, mPaint)

        when (type) {
            BAR_TYPE -> drawBar(canvas)
            ANNULAR_TYPE -> drawCircle(canvas)
        }


    }

    private fun drawBar(canvas: Canvas) {
        when (status) {
            STATUS_NONE -> {
                // The baseline centerY + (bottom - top) / 2 - bottom centres the text's font box
                // on the circle. Example: top -20 and bottom 5 put the baseline 7.5 px below
                // centre.
                player?.let { it.tint(circleLogoColor) }
                player?.draw(canvas)
                mPaint.color = textColor
                mPaint.textSize = textSize
                val fm = mPaint.fontMetrics
                mPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(
                    audioSize.showTimeAndBasis(), rectCircleF.right + barSpace,
                    rectCircleF.centerY() + (fm.bottom - fm.top) / 2 - fm.bottom, mPaint
                )


            }
            STATUS_PLAY -> {

                playering?.draw(canvas)



                // The full track is drawn first and the progress segment over it. Example:
                // progress 25 with the bar from 100 to 500 ends the segment at x 200.
                mPaint.color = barBackground
                canvas.drawLine(barStart, rectCircleF.centerY(), barEnd, rectCircleF.centerY(), mPaint)
                val _progress = barStart + (barEnd - barStart) * progress / 100
                mPaint.color = barProgress
                canvas.drawLine(barStart, rectCircleF.centerY(), _progress, rectCircleF.centerY(), mPaint)

                if (null != cornerMarkerDrawable) {
                    // The thumb spans cornerMarkerR on both sides of the progress end, but
                    // vertically from cornerMarkerR above centre to only three quarters of it
                    // below.
                    cornerMarkerDrawable.setBounds(
                        (_progress - cornerMarkerR).toInt(),
                        (rectCircleF.centerY() - cornerMarkerR).toInt(),
                        (_progress + cornerMarkerR).toInt(),
                        (rectCircleF.centerY() + cornerMarkerR * 3 / 4).toInt()
                    )
                    cornerMarkerDrawable.draw(canvas)
                }

                mPaint.color = textColor
                // While playing, smaller text (three fifths of the circle radius) sits one font
                // height below the line: elapsed time at the bar's start, total duration
                // right-aligned to barEnd.
                mPaint.textSize = rectCircleR * 3 / 5
                val fm = mPaint.fontMetrics
                mPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(
                    AudioPlayer.INSTANCE.getCurrentProgress().toLong().getDataFormatMMss(),
                    rectCircleF.right + barSpace,
                    rectCircleF.centerY() + (fm.bottom - fm.top), mPaint
                )
                mPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(
                    audioSize.getDataFormatMMss(), barEnd,
                    rectCircleF.centerY() + (fm.bottom - fm.top), mPaint
                )



            }
        }
    }

    private fun drawCircle(canvas: Canvas) {
        when (status) {
            STATUS_NONE -> {
                player?.draw(canvas)

                mPaint.color = textColor
                mPaint.textSize = textSize
                val fm = mPaint.fontMetrics
                mPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(
                    audioSize.showTimeAndBasis(), rectCircleF.right + barSpace,
                    rectCircleF.centerY() + (fm.bottom - fm.top) / 2 - fm.bottom, mPaint
                )
            }
            STATUS_PLAY -> {
                // The frame changes every 250 units of the player's current progress and cycles
                // through three. Example: 300 gives 1 (player2) and 600 gives 2 (player); frames
                // advance only when a progress callback triggers a redraw.
                when (AudioPlayer.INSTANCE.getCurrentProgress() / 250 % 3) {
                    0 -> player1?.draw(canvas)
                    1 -> player2?.draw(canvas)
                    2 -> player?.draw(canvas)
                }

                mPaint.color = textColor
                mPaint.textSize = textSize
                val fm = mPaint.fontMetrics
                mPaint.textAlign = Paint.Align.LEFT
                // The annular layout shows the total duration in both states, never the elapsed
                // time.
                canvas.drawText(
                    audioSize.showTimeAndBasis(), rectCircleF.right + barSpace,
                    rectCircleF.centerY() + (fm.bottom - fm.top) / 2 - fm.bottom, mPaint
                )
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        //不可见这里暂停播放
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            if (status == STATUS_PLAY) {
                stopAudioPlayer()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (status == STATUS_PLAY) {
            stopAudioPlayer()
        }
    }


    private fun seekAudioPlayerTo(pro: Int) {
        AudioPlayer.INSTANCE.seekTo(pro)
    }

    private fun stopAudioPlayer() {
        // The local progress resets at once; status stays STATUS_PLAY until the player's stop
        // callback arrives.
        progress = 0f
        AudioPlayer.INSTANCE.seekTo(0)
        AudioPlayer.INSTANCE.stop()
    }

    override fun prepared() {
    }

    override fun completion() {
        // Only leaves STATUS_PLAY, so repeat completion or stop callbacks change nothing, though
        // relayout and redraw are still posted.
        if (status == STATUS_PLAY) {
            status = STATUS_NONE
            progress = 0f
        }
        post {
            requestLayout()
            invalidate()
        }
    }

    override fun start() {
        //播放
        if (status == STATUS_NONE) {
            status = STATUS_PLAY
            progress = 0f
            // post runs the relayout and redraw on the view's UI thread whatever thread the
            // callback comes from; the relayout is needed because a playing bar view measures
            // wider.
            post {
                requestLayout()
                invalidate()
            }

        }
    }

    override fun progress(progress: Int, max: Int) {
        //播放进度

        this.progress = (progress * 100f / max)
        post { invalidate() }


    }

    /**
     * Mirrors completion(): only a playing view returns to STATUS_NONE with progress cleared.
     */
    override fun stop() {

        //停止
        if (status == STATUS_PLAY) {
            status = STATUS_NONE
            progress = 0f
        }
        // Layout is requested since status changes width, and a redraw shows the new state.
        post {
            requestLayout()
            invalidate()
        }


    }


    private fun getAudioWidth(x: Float, num: Float): Float {
        // Divides one quadratic in the duration by the same quadratic at num, so the ratio is 1
        // when x equals num. Example: x 10 with num 15 gives about 45.28 / 64.83 ≈ 0.70.
        val a = (4.94 * x - 0.0412 * x * x) / (4.94 * num - 0.0412 * num * num)

        return a.toFloat()
    }

    companion object {

        /**
         * Public layout values accepted by setType and read as an int from the audio_type
         * attribute.
         */
        const val BAR_TYPE = 1

        const val ANNULAR_TYPE = 2

        /**
         * -1
         * 0 按钮
         * 1 进度条
         */
        private const val CLICK_TYPE_NONE = -1
        /**
         * Returned by getClickType and held in clickType between ACTION_DOWN and later events.
         */
        private const val CLICK_TYPE_BUTTON = 0
        private const val CLICK_TYPE_PROGRESS_BAR = 1

        //未播放
        private const val STATUS_NONE = 0
        //播放中
        private const val STATUS_PLAY = 1
        //停止
        private const val STATUS_STOP = 2
    }
}

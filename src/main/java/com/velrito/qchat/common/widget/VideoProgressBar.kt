/*
 * Draws a video progress control: a round play/stop button on the left, a horizontal bar with a
 * thumb, and the total duration text to its right. onSizeChanged derives all geometry from the
 * view height and padding, and onDraw paints from those values with one shared paint whose stroke
 * width and alignment it changes as it goes. Touches are sorted on ACTION_DOWN into button or bar.
 * Button taps and bar drags only notify the listener; the shown play state changes only when
 * outside code calls start() or stop().
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.common.tint
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.showTimeAndBasis

/**
 * 描述：视频进度条
 */
class VideoProgressBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val rectLogoF = RectF()
    /**
     * Held as a percent from 0 to 100; setProgress stores whatever it is given without clamping.
     */
    private var progress  = 0f
    private var logoSpace = 0f          // logo svg图的边距
    private var logoR     = 0f          // logo圆半径
    private var cornerMarkerR = 0f      // 游标指针半径
    private var barAndLogSpace = 0f     // 进度条条与logo图的边距
    private var barAndTimeSpace = 0f    // 进度条与视频总时长的实际
    private var timeTextSize = 0f       // 视频总时长字体大小
    private var barStart  = 0f          // 进度条起点
    private var barEnd    = 0f          // 进度条重点(恰为视频总时长文字与进度的边距)
    /**
     * Passed to showTimeAndBasis for the duration text, whose measured width decides where the bar
     * ends.
     */
    private var videoSize = 0

    /**
     * player is drawn while stopped and playering while playing; both get the logo colour tint in
     * init.
     */
    private val player = ContextCompat.getDrawable(context, R.drawable.svg_msg_detail_audio_playing)
    private val playering = ContextCompat.getDrawable(context, R.drawable.svg_audio_playing)
    private val cornerMarkerDrawable = ContextCompat.getDrawable(context, R.drawable.svg_voiceimg_seekbar_thumb)

    private var barBackground   = ContextCompat.getColor(context, R.color.white)
    private var barProgress     = ContextCompat.getColor(context, R.color.deep_yellow)
    private var logoBackground  = ContextCompat.getColor(context, R.color.white)
    private var logoColor       = ContextCompat.getColor(context, R.color.deep_yellow)
    private var cornerMarker    = Color.parseColor("#881D1D1D")
    private var timeTextColor   = Color.WHITE
    /**
     * Only start() and stop() change this; touch handling reads it to choose which listener call
     * to make.
     */
    private var status          = STATUS_NONE
    private val mPaint          = TextPaint()
    /**
     * When false, dragging is refused and the thumb is not drawn.
     */
    private var isSlideProgress = true
    /**
     * Set on ACTION_DOWN and read by the later MOVE and UP events of the same gesture.
     */
    private var clickType       = CLICK_TYPE_NONE
    private var onProgressBarListener: OnProgressBarListener? = null

    /**
     * 设置进度条回调
     */
    fun setOnProgressBarListener(onProgressBarListener: OnProgressBarListener) {
        this.onProgressBarListener = onProgressBarListener
    }

    /**
     * 设置进度
     */
    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    /**
     * 获取进度
     */
    fun getProgress(): Float = progress

    /**
     * 设置进度条是否可以拖动 默认是可以拖动的
     */
    fun setSlideProgress(isSlideProgress: Boolean) {
        this.isSlideProgress = isSlideProgress
    }

    /**
     * 设置视频文件总时长
     */
    fun setVideoSize(videoSize: Int) {
        this.videoSize = videoSize
        mPaint.textSize = timeTextSize
        // barEnd depends on the width of the formatted duration, so it is recomputed here from the
        // current measured width; no redraw is requested here, so the new text appears on the next
        // invalidate.
        barEnd = measuredWidth - paddingRight - barAndTimeSpace - mPaint.measureText(videoSize.showTimeAndBasis())
    }

    init {
        logoSpace = DeviceUtils.dp2Px(context, 2f).toFloat()
        barAndLogSpace = DeviceUtils.dp2Px(context, 10f).toFloat()
        barAndTimeSpace = DeviceUtils.dp2Px(context, 5f).toFloat()
        timeTextSize = DeviceUtils.dp2Px(context, 14f).toFloat()
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.VideoProgressBar, defStyleAttr, 0)
        try {
            barBackground = typedArray.getColor(R.styleable.VideoProgressBar_barBackground, barBackground)
            barProgress = typedArray.getColor(R.styleable.VideoProgressBar_barProgress, barProgress)
            logoColor = typedArray.getColor(R.styleable.VideoProgressBar_logoColor, logoColor)
            cornerMarker = typedArray.getColor(R.styleable.VideoProgressBar_cornerMarker, cornerMarker)
            logoBackground = typedArray.getColor(R.styleable.VideoProgressBar_logoBackground, logoBackground)
            timeTextColor = typedArray.getColor(R.styleable.VideoProgressBar_timeTextColor, timeTextColor)
            barAndLogSpace = typedArray.getDimension(R.styleable.VideoProgressBar_barAndLogSpace, barAndLogSpace)
            barAndTimeSpace = typedArray.getDimension(R.styleable.VideoProgressBar_barAndTimeSpace, barAndTimeSpace)
            logoSpace = typedArray.getDimension(R.styleable.VideoProgressBar_logoSpace, logoSpace)
        } finally {
            typedArray.recycle()
        }
        // Tinting comes after the attributes are read, so a logoColor given in XML is the one
        // used.
        player?.tint(logoColor)
        playering?.tint(logoColor)
        initPaint()
    }

    /**
     * 初始化画笔
     */
    private fun initPaint() {
        mPaint.textAlign    = Paint.Align.CENTER
        mPaint.strokeCap    = Paint.Cap.ROUND
        mPaint.isAntiAlias  = true
        mPaint.style        = Paint.Style.FILL
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val paddingLeft = this.paddingLeft
        val paddingTop = this.paddingTop
        val paddingRight = this.paddingRight
        val paddingBottom = this.paddingBottom
        // The button is a circle filling the content height: with h 100 and 10px top and bottom
        // padding, logoR is 40, the stroke is about 4.4 and the thumb radius is 30.
        logoR = (h - paddingTop - paddingBottom) / 2f
        mPaint.strokeWidth = logoR / 9f
        cornerMarkerR = logoR * 3 /4
        rectLogoF.set(paddingLeft.toFloat(), paddingTop.toFloat(), paddingLeft + logoR * 2, (h - paddingBottom).toFloat())
        // The bar starts one stroke width past the gap after the circle; with logo right at 80 and
        // a 10px gap that is about 94.4.
        barStart = rectLogoF.right + barAndLogSpace + logoR / 9f
        mPaint.textSize = timeTextSize
        barEnd = w - paddingRight - barAndTimeSpace - mPaint.measureText(videoSize.showTimeAndBasis())
        // Both icons are inset by logoSpace inside the circle's square.
        player?.setBounds((rectLogoF.left + logoSpace).toInt(), (rectLogoF.top + logoSpace).toInt(), (rectLogoF.right - logoSpace).toInt(), (rectLogoF.bottom - logoSpace).toInt())
        playering?.setBounds((rectLogoF.left + logoSpace).toInt(), (rectLogoF.top + logoSpace).toInt(), (rectLogoF.right - logoSpace).toInt(), (rectLogoF.bottom - logoSpace).toInt())
    }

    /**
     * 触摸事件
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Returning true only when a zone was hit keeps the later MOVE and UP events
                // coming to this view; other touches go to the default handling.
                clickType = getClickType(event.x)
                if (clickType != CLICK_TYPE_NONE) {
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                when {
                    // A cancelled gesture clears the type so nothing fires.
                    event.action == MotionEvent.ACTION_CANCEL -> clickType = CLICK_TYPE_NONE
                    clickType == CLICK_TYPE_BUTTON -> {
                        if (status == STATUS_NONE) {
                            onProgressBarListener?.start()
                        } else if (status == STATUS_PLAY) {
                            onProgressBarListener?.stop()
                        }
                    }
                    clickType == CLICK_TYPE_PROGRESS_BAR -> {
                        onProgressBarListener?.changeProgress(getChangeProgress(event.x))
                        invalidate()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (clickType == CLICK_TYPE_PROGRESS_BAR) {
                     // getChangeProgress also stores the percent and redraws, so dragging moves
                     // the bar before any listener reply.
                     onProgressBarListener?.changeProgress(getChangeProgress(event.x))
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 触摸事件类型
     */
    private fun getClickType(touchX: Float) : Int {
        // Only x is tested. The button zone is the circle widened by barAndLogSpace on each side.
        // It ends just before barStart, which lies one stroke width further, so the two zones
        // never overlap. The bar zone counts only while playing and while dragging is allowed.
        return when {
            // 点击LOGO区域事件
            touchX in rectLogoF.left - barAndLogSpace..(rectLogoF.right + barAndLogSpace) -> CLICK_TYPE_BUTTON
            // 点击进度条事件
            touchX in barStart..barEnd && isSlideProgress && status == STATUS_PLAY -> CLICK_TYPE_PROGRESS_BAR
            // 其他情况...
            else -> CLICK_TYPE_NONE
        }
    }

    /**
     * 获得触摸改变的进度条
     */
    private fun getChangeProgress(touchX: Float): Float {
        // The fraction is clamped to 0..1, so a drag past either end stops at that end;
        // at barStart 100, barEnd 500 and x 300 it is 0.5.
        val result = ((touchX - barStart) / (barEnd - barStart)).coerceIn(0f, 1f)
        // Stored as a percent while the fraction is returned, so the listener gets 0.5 when the
        // bar shows 50.
        setProgress(result * 100)
        return result
    }

    /**
     * 绘制
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint.color = logoBackground
        // 绘制logo
        canvas.drawCircle(rectLogoF.centerX(), rectLogoF.centerY(), logoR, mPaint)
        // The circle is filled first and the icon is drawn over it.
        mPaint.strokeWidth = 0f
        if (status == STATUS_NONE) {
            player?.draw(canvas)
        } else {
            playering?.draw(canvas)
        }
        // Restores the bar thickness that the lines below use, with the round caps set in
        // initPaint.
        mPaint.strokeWidth = logoR / 9
        // 绘制进度条背景
        mPaint.color = barBackground
        canvas.drawLine(barStart, rectLogoF.centerY(), barEnd, rectLogoF.centerY(), mPaint)
        // 绘制进度
        mPaint.color = barProgress
        // With barStart 100, barEnd 500 and progress 25, the filled part ends at 200.
        val barRealEnd = barStart + (barEnd - barStart) * progress / 100
        canvas.drawLine(barStart, rectLogoF.centerY(), barRealEnd, rectLogoF.centerY(), mPaint)
        // 绘制游标指针
        if (isSlideProgress) {
            // The thumb box reaches cornerMarkerR above the centre line but only three quarters of
            // it below; with radius 30 that is 30 up and 22.5 down.
            cornerMarkerDrawable?.setBounds((barRealEnd - cornerMarkerR).toInt(),
                    (rectLogoF.centerY() - cornerMarkerR).toInt(),
                    (barRealEnd + cornerMarkerR).toInt(),
                    (rectLogoF.centerY() + cornerMarkerR * 3 / 4).toInt())
            cornerMarkerDrawable?.draw(canvas)
        }
        // 总视频时长
        mPaint.textAlign = Paint.Align.LEFT
        mPaint.color = timeTextColor
        val fms = mPaint.fontMetrics
        // Centres the text box on the bar: with font top -20 and bottom 5, the baseline sits 7.5
        // below centre, so the text spans 12.5 above and below.
        val fontHeight = 0.5f * (fms.bottom - fms.top)
        val textBaseY = rectLogoF.centerY() + fontHeight - fms.bottom
        canvas.drawText(videoSize.showTimeAndBasis(), barEnd + barAndTimeSpace, textBaseY, mPaint)
    }

    /**
     * 切换到播放状态
     */
    fun start() {
        // The view never calls start() or stop() itself.
        status = STATUS_PLAY
        invalidate()
    }

    /**
     * 切换到停止状态
     */
    fun stop() {
        status = STATUS_NONE
        invalidate()
    }

    companion object {
        private val CLICK_TYPE_BUTTON = 0       // 点击按钮事件
        private val CLICK_TYPE_PROGRESS_BAR = 1 // 拖动进度条事件
        private val CLICK_TYPE_NONE = -1        // 其他话事件

        private val STATUS_NONE = 0             // 暂停/停止播放 状态
        private val STATUS_PLAY = 1             // 播放 状态
    }

    /**
     * 回调接口
     */
    interface OnProgressBarListener {

        /**
         * 从暂停/停止播放状态 切换到 播放状态
         */
        fun start()

        /**
         * 从播放状态 切换到 暂停/停止播放状态
         */
        fun stop()

        /**
         * 改变进度
         */
        fun changeProgress(prosress: Float)

    }

}

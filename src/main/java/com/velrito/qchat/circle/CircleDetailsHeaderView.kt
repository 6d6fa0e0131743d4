/*
 * Draws a collapsible circle header whose scroll offset is set from outside through
 * changeScrollHeight, which stores it as translationY and re-runs setChildLayout. setChildLayout
 * turns translationY plus minHeight() into a progress value between the collapsed height
 * titleHeight and the expanded height imageTitleHeight, then moves and resizes the title bar,
 * avatar, name and message and tints the title icons. dispatchDraw paints the avatar bitmap and a
 * blurred copy as the background, then a spoked refresh indicator, then a white rounded card, then
 * the children. Pulling past the expanded height and releasing arms a refresh: stopNestedScroll
 * records where the indicator stopped, and changeScrollHeight starts the spinning animation and
 * calls the listener once the header is back at the expanded height.
 */
package com.velrito.qchat.circle

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.RenderScriptBlurHelper
import com.velrito.qchat.common.widget.scroll.IChildScroll
import com.velrito.qchat.common.widget.scroll.IScrollStatus
import com.velrito.qchat.common.widget.scroll.ScrollLayout
import com.velrito.qchat.component.TitleBar

class CircleDetailsHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle), IChildScroll {

    /**
     * Status is never changed, so it always reads Show.
     */
    override var status: IScrollStatus = IScrollStatus.Show
        set(value) {

        }

    /**
     * Full-view bounds, set in onSizeChanged; used for the avatar layer and for both background
     * bitmaps.
     */
    private var mRectF = RectF()
    /**
     * Collapse progress from 0 (collapsed) to 1 (expanded), truncated to two decimals; -1 marks
     * the state past the expanded height.
     */
    private var progress = -1f

    private val mCirclePath = Path()
    private val mPaint: Paint
    private val mXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    private var spaceEditAndAvatarHeight = DeviceUtils.dp2Px(context, 10f) //编辑按钮和头像之间的距离
    private var spaceTitleBarAndAvatarHeight = DeviceUtils.dp2Px(context, 20f) //title和头像之间的距离
    private var mPaddingLeftAndRight = DeviceUtils.dp2Px(context, 15f)
    /**
     * Height of the white rounded card measured up from the bottom edge; set by setChildLayout and
     * read when drawing and on release.
     */
    private var avatarToBottomHeight = 0f
    /**
     * Card height when fully expanded: the avatar gap, the bottom layout and half the avatar.
     */
    private var avatarToBottomMaxHeight = 0
    private var avatarSize = DeviceUtils.dp2Px(context, 60f)
    private var avatarMinSize = DeviceUtils.dp2Px(context, 40f)
    private var avatarMaxLeft = DeviceUtils.dp2Px(context, 30f)
    /**
     * Header height at which the full-size avatar layout applies: titleHeight plus both gaps plus
     * avatarSize.
     */
    private var imageTitleHeight = 0
    /**
     * Collapsed height: title bar, bottom layout and status bar together.
     */
    private var titleHeight = 0
    private var statusBarHeight: Int

    private val btnStartColor = ContextCompat.getColor(context, R.color.yellow)
    private val btnEndColor = Color.parseColor("#f6f6f6")

    private val titleLeftDrawable: Drawable
    private val titleRightDrawable: Drawable
    private val titleOverflowDrawable: Drawable
    private val rectSearchF = RectF()
    private val lineSearchRectF = RectF()
    private var cr = 0f //搜索的半径
    private var searchStrokeWidth = 0f

    private val colorPoint = ContextCompat.getColor(context, R.color.yellow)
    private val colorText = Color.parseColor("#515151")
    /**
     * Start angle in degrees of the refresh spokes, driven by the animator through setAngle.
     */
    private var angle = 45
    /**
     * True while a refresh is running; the indicator then spins and follows the title bar.
     */
    private var isRefurbish = false

    //圈子秀圈背景为圈子头像
    private var blurBitmap: Bitmap? = null

    private var animator: ObjectAnimator? = null

    /**
     * Set on a release that arms a refresh, so the indicator glides from where it stopped until
     * the refresh starts.
     */
    private var isStartRefurbishAnimation = false
    private var stopSearchHeight = 0f //当拖拽之后，属于停留手势的时候，该距离是search的距离
    private var stopSearchTranslationY = 0f //当拖拽之后，属于停留手势的时候，viewGroup偏移的距离


    private lateinit var avatar: ImageView
    private lateinit var titleBar: TitleBar
    private lateinit var headerBottomLayout: ViewGroup
    private lateinit var name: TextView
    private lateinit var message: ViewGroup
    private lateinit var whiteMask: View

    private var listener: (() -> Unit)? = null

    /**
     * Inflates the layout, looks up the children and gives the title bar mutated icons, so the
     * tints set in changeTitleColor stay on these copies only.
     */
    init {
        statusBarHeight = DeviceUtils.getStatusBarHeight(context)
        ViewGroup.inflate(context, R.layout.circle_details_header_layout, this)

        avatar = findViewById(R.id.avatar)
        titleBar = findViewById(R.id.title_bar)
        headerBottomLayout = findViewById(R.id.header_bottom_layout)
        name = findViewById(com.velrito.push.R.id.name)
        message = findViewById(com.velrito.share.R.id.message)
        whiteMask = findViewById(R.id.white_mask)

        titleLeftDrawable = ContextCompat.getDrawable(context, R.drawable.svg_title_back)!!.mutate()
        titleRightDrawable = ContextCompat.getDrawable(context, R.drawable.svg_title_more)!!.mutate()
        titleOverflowDrawable = ContextCompat.getDrawable(context, R.drawable.svg_title_search)!!.mutate()

        titleBar.setLeftDrawable(titleLeftDrawable)
        titleBar.setRightDrawable(titleRightDrawable)
        titleBar.setOverflowDrawable(titleOverflowDrawable)

        mPaint = Paint()
        initPaint()
        angle = 45

    }

    fun initPaint() {
        mPaint!!.textAlign = Paint.Align.CENTER
        mPaint!!.style = Paint.Style.FILL
        mPaint!!.isAntiAlias = true
        mPaint!!.color = Color.WHITE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Forces this view's height to exactly 5/4 of its width (a 1080 px width gives 1350 px),
        // while children are measured with the incoming specs.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 5 / 4, MeasureSpec.EXACTLY))
        val childCount = childCount
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * The avatar child is drawn in its own layer over the full bounds and gets a 2dp white ring
     * traced around its square bounds; other children draw normally.
     */
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val ret: Boolean
        if (child.id == avatar.id && child is ImageView) {
            val layerId = canvas.saveLayer(mRectF, null)
            ret = super.drawChild(canvas, child, drawingTime)
            val imageView = child as ImageView
            val diameter = imageView.right - imageView.left
            mPaint!!.strokeWidth = DeviceUtils.dp2Px(context, 2f).toFloat()
            mPaint!!.color = Color.WHITE
            mPaint!!.style = Paint.Style.STROKE
            canvas.drawCircle((imageView.left + diameter / 2).toFloat(), (imageView.top + diameter / 2).toFloat(), diameter / 2f, mPaint!!)
            canvas.restoreToCount(layerId)
        } else {
            ret = super.drawChild(canvas, child, drawingTime)
        }
        return ret
    }

    /**
     * 改变头像之后，需要调用该方法，用来刷新背景图的模糊image
     */
    fun changeBlur() {
        // Clearing the cache makes the next dispatchDraw blur whatever bitmap the avatar holds
        // then.
        blurBitmap = null
    }

    /**
     * Derives the collapse and expand heights from the children's measured sizes, so measurement
     * must have run first; onLayout relies on these values.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val headerBottomLayoutHeight = headerBottomLayout.measuredHeight
        titleHeight = titleBar.measuredHeight + headerBottomLayoutHeight + statusBarHeight
        imageTitleHeight = titleHeight + spaceEditAndAvatarHeight + spaceTitleBarAndAvatarHeight + avatarSize
        avatarToBottomMaxHeight = spaceEditAndAvatarHeight + headerBottomLayoutHeight + avatarSize / 2

        mRectF[0f, 0f, w.toFloat()] = h.toFloat()

        val parent = parent
        if (parent is ScrollLayout) {
            // Passes the span between expanded and collapsed heights, which is both gaps plus
            // avatarSize, because minHeight() already returns titleHeight here.
            parent.move(imageTitleHeight - minHeight())
        }

        // Indicator radius is a twentieth of the shorter side, e.g. 1080x1350 gives 54 px, with a
        // stroke of 13.5 px.
        cr = if (width > height) {
            (height / 20f).toFloat()
        } else {
            (width / 20f).toFloat()
        }
        searchStrokeWidth = cr / 4
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        setChildLayout()
    }

    /**
     * Starts a refresh from code: calls the listener first, then spins the indicator.
     */
    fun startRefurbish() {
        listener?.invoke()
        isRefurbish = true
        startAnimator()
    }

    /**
     * Ends a refresh and clears the armed state, then re-lays out so the indicator returns to its
     * scroll-driven spot.
     */
    fun stopRefresh() {
        cancelAnimator()
        isRefurbish = false
        isStartRefurbishAnimation = false
        setChildLayout()
        invalidate()
    }

    /**
     * tY is how much of the header shows; the title bar top sits tY above the bottom edge, pushed
     * down by the status bar.
     */
    private fun setChildLayout() {
        val tY = translationY.toInt() + minHeight()
        val mH = measuredHeight//父组件的高度
        val headerBottomLayoutHeight = headerBottomLayout.measuredHeight//底部布局的高度
        val titleBarHeight = titleBar.measuredHeight//title的高度
        val nameHeight = name.measuredHeight//name的高度
        val mW = measuredWidth//父组件的宽度
        titleBar.layout(0, mH - tY + statusBarHeight, titleBar.measuredWidth, mH - tY + statusBarHeight + titleBarHeight)
        // Past the expanded height the avatar stays full size above the bottom layout, with the
        // name and message centred a quarter of the avatar above its bottom.
        if (tY > imageTitleHeight) {
            progress = -1f
            avatarToBottomHeight = avatarToBottomMaxHeight.toFloat()
            headerBottomLayout.layout(0, mH - headerBottomLayoutHeight, mW, mH)
            //左边布局
            avatar.layout(mPaddingLeftAndRight, mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight - avatarSize, mPaddingLeftAndRight + avatarSize, mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight)
            name.layout(mPaddingLeftAndRight + avatarSize + mPaddingLeftAndRight,
                    mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight - avatarSize / 4 - nameHeight / 2,
                mPaddingLeftAndRight + avatarSize + mPaddingLeftAndRight + name.measuredWidth,
                mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight - avatarSize / 4 + nameHeight / 2)

            whiteMask.layout(mW - whiteMask.measuredWidth, mH - avatarToBottomHeight.toInt(), mW, mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight)
            //右移动布局
            message.layout(mW - message.measuredWidth, mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight - avatarSize / 4 - message.measuredHeight / 2, mW, mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight - avatarSize / 4 + message.measuredHeight / 2)
            message.alpha = 1f
            changeTitleColor(1f)
        } else {
            // E.g. titleHeight 300, imageTitleHeight 570 and tY 435 give (435 - 300) / 270 = 0.5.
            progress = (tY - titleHeight).toFloat() / (imageTitleHeight - titleHeight)
            progress = (progress * 100).toInt() / 100f
            //改变距离底部的距离
            avatarToBottomHeight = (avatarToBottomMaxHeight - titleHeight) * progress + titleHeight + 3
            headerBottomLayout.layout(0, mH - headerBottomLayoutHeight, mW, mH)
            //改变头像的大小和位置
            changeAvatarSizeAndSeat(mW, mH, headerBottomLayoutHeight, titleBarHeight, nameHeight, progress)
            //右边布局固定
            whiteMask.layout(mW - whiteMask.measuredWidth, mH - avatarToBottomHeight.toInt(), mW, mH - headerBottomLayoutHeight - spaceEditAndAvatarHeight)
            //根据距离底部的距离设置白色遮罩层的paddingTop
            whiteMask.setPadding(whiteMask.paddingLeft, (statusBarHeight * (1 - progress)).toInt(), whiteMask.paddingRight, whiteMask.paddingBottom)
            //设置移动布局的透明度
            message.alpha = progress
            // Both the message alpha and the icon tint fade with progress, so the collapsed title
            // bar shows dark icons and no message.
            changeTitleColor(progress)
        }
        setSearchSeat(mH, tY, titleBarHeight)
    }

    /**
     * 改变title各个控件的颜色
     *
     * @param progress 进度  0.0 - 1.0
     */
    private fun changeTitleColor(progress: Float) {
        // Maps progress to a grey level clamped to 0..255; 0.5 gives 127, so icons go from black
        // when collapsed to white when expanded.
        var color = when {
            progress > 1 -> 255
            progress < 0 -> 0
            else -> (255 * progress).toInt()
        }
        titleLeftDrawable.setTint(Color.rgb(color, color, color))
        titleRightDrawable.setTint(Color.rgb(color, color, color))
        titleOverflowDrawable.setTint(Color.rgb(color, color, color))
    }

    /**
     * At progress 1 the avatar is avatarSize and sits above the bottom layout; at 0 it is
     * avatarMinSize, shifted right by avatarMaxLeft and vertically centred in the title bar, with
     * linear steps between.
     */
    private fun changeAvatarSizeAndSeat(mW: Int, mH: Int, editBtnHeight: Int, titleBarHeight: Int, nameHeight: Int, progress: Float) {
        // E.g. at density 3, 120 px minimum and 180 px full size give 150 px at progress 0.5.
        val currentSize = (avatarMinSize + (avatarSize - avatarMinSize) * progress).toInt()
        val currentLeft = avatarMaxLeft * (1 - progress)
        val top1 = mH - editBtnHeight - spaceEditAndAvatarHeight - currentSize//大头像top位置
        // Equals the title bar top when tY is titleHeight, so the small avatar lines up with the
        // collapsed title bar.
        val top3 = mH - titleHeight + statusBarHeight//titleBar的top位置
        val top2 = top3 + titleBarHeight / 2 - currentSize / 2//小头像top位置，在titleBar中垂直居中
        val top = top2 + (top1 - top2) * progress
        avatar.layout((mPaddingLeftAndRight + currentLeft).toInt(),
                top.toInt(),
                (mPaddingLeftAndRight + currentSize + currentLeft).toInt(),
                (top + currentSize).toInt())
        //name的top偏移位置
        val nameTopMin = top + currentSize / 2
        val nameTopMax = top + currentSize * 3 / 4
        val nameTop = nameTopMin + (nameTopMax - nameTopMin) * progress
        //设置name
        name.layout(
                (mPaddingLeftAndRight + currentLeft+currentSize+mPaddingLeftAndRight).toInt(),
                (nameTop - nameHeight / 2).toInt(),
                (mPaddingLeftAndRight + currentLeft + mPaddingLeftAndRight + currentSize + name.measuredWidth).toInt(),
                (nameTop + nameHeight / 2).toInt())
        message.layout(
                mW - message.measuredWidth,
                (nameTop - message.measuredHeight / 2).toInt(),
                (mW).toInt(),
                (nameTop + message.measuredHeight / 2).toInt())
    }

    /**
     * 设置search和圈子秀的位置
     *
     * @param mH             子控件被move之前的高度
     * @param tY             当前translationY与最小高度之和
     * @param titleBarHeight titleBar的高度
     */
    private fun setSearchSeat(mH: Int, tY: Int, titleBarHeight: Int) {
        // The default cy keeps the indicator just below the title bar's vertical middle; it is
        // used while refreshing.
        val cx = measuredWidth / 2 + paddingStart
        var cy = mH - tY + cr + searchStrokeWidth + titleBarHeight / 2
        if (!isRefurbish) {
            // With a refresh armed, cy is a straight line in tY: at tY equal to
            // stopSearchTranslationY it gives stopSearchHeight, and at tY equal to
            // imageTitleHeight it gives the default cy.
            if (isStartRefurbishAnimation) {
                //根据手势的高度，计算出search的高度(拖拽的手势停留的时候，search高度停留在stopSearchHeight)
                if (tY >= imageTitleHeight) cy = ((stopSearchHeight - cy) * tY + (stopSearchTranslationY * cy - stopSearchHeight * imageTitleHeight)) / (stopSearchTranslationY - imageTitleHeight)
            } else cy = mH - tY + imageTitleHeight + cr + searchStrokeWidth / 2
        }
        // The indicator is a square of side 2cr centred on (cx, cy); its top and bottom are
        // compared with the card edge when drawing and on release.
        rectSearchF.set(cx - cr, cy - cr, cx + cr, cy + cr)
        //线的坐标，45度角
        val startX = (rectSearchF.centerX() + cr * Math.cos(Math.PI / 4)).toFloat()
        val startY = (rectSearchF.centerY() + cr * Math.sin(Math.PI / 4)).toFloat()
        val endX = (rectSearchF.centerX() + cr * 4 / 3 * Math.cos(Math.PI / 4)).toFloat()
        val endY = (rectSearchF.centerY() + cr * 4 / 3 * Math.sin(Math.PI / 4)).toFloat()
        lineSearchRectF.set(startX, startY, endX, endY)
    }

    /**
     * Paint order matters: background, blur, indicator and card come first so super.dispatchDraw
     * puts the children on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val measuredHeight = measuredHeight
        val drawable = avatar.drawable
        var bitmap: Bitmap? = null
        if (drawable != null && drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        }
        // The blur is computed once per avatar bitmap and cached; only BitmapDrawable avatars
        // produce a background.
        if (blurBitmap == null && bitmap != null) {
            blurBitmap = RenderScriptBlurHelper.doBlur(bitmap, 25, false, 0.5f)
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, mRectF, mPaint)
        }
        blurBitmap?.run {
            //根据translationY计算出模糊背景的透明度
            var blurAlpha = (translationY + minHeight() - imageTitleHeight) / measuredHeight
            when {
                blurAlpha < 0 -> blurAlpha = 0f
                blurAlpha > 1 -> blurAlpha = 1f
            }
            mPaint.alpha = (255 * (1 - blurAlpha)).toInt()
            canvas.drawBitmap(this, null, mRectF, mPaint)
        }
        // Restores full opacity, because the blur pass left a lower alpha on the shared paint.
        mPaint.alpha = 255
        //画search
        if (isRefurbish) {
            //刷新状态
            drawSearch(canvas, angle)
        } else {
            //移动状态，search的顶部在白色背景之上时才绘制
            if (measuredHeight - avatarToBottomHeight > rectSearchF.top) {
                // Outside a refresh the indicator is drawn unrotated and only while its top lies
                // above the card.
                drawSearch(canvas, 45)
            }
        }

        mPaint.style = Paint.Style.FILL
        mPaint.color = Color.WHITE
        //绘制圆角矩形白色背景
        var k = if (progress >= 0) progress else 1f
        val radius = k * DeviceUtils.dp2Px(context, 10f)
        canvas.drawRoundRect(0f, (measuredHeight - avatarToBottomHeight), measuredWidth.toFloat(), measuredHeight.toFloat(), radius, radius, mPaint)

        super.dispatchDraw(canvas)
    }

    /**
     * 画search
     *
     * @param canvas 画布
     * @param angle  起始角度
     */
    private fun drawSearch(canvas: Canvas, angle: Int) {
        // Draws 20 spokes 18 degrees apart from 0.4cr to 0.7cr, each more opaque than the last,
        // from alpha 51 to 244, so changing angle rotates the fade.
        mPaint!!.style = Paint.Style.STROKE
        mPaint!!.strokeCap = Paint.Cap.ROUND
        mPaint!!.color = colorText
        val centerX = rectSearchF.centerX()//中心点
        val centerY = rectSearchF.centerY()//中心点
        mPaint!!.strokeWidth = cr * 0.1f
        val startRate = 0.4
        val endRate = 0.7
        for (i in 0..19) {
            //每条线的坐标
            val startX = (centerX + cr * startRate * Math.cos(Math.PI * (angle + i * 18) / 180)).toFloat()
            val startY = (centerY + cr * startRate * Math.sin(Math.PI * (angle + i * 18) / 180)).toFloat()
            val endX = (centerX + cr * endRate * Math.cos(Math.PI * (angle + i * 18) / 180)).toFloat()
            val endY = (centerY + cr * endRate * Math.sin(Math.PI * (angle + i * 18) / 180)).toFloat()
            mPaint!!.alpha = (255 * (0.2f + 0.8f * i / 20)).toInt()
            canvas.drawLine(startX, startY, endX, endY, mPaint!!)
        }
    }

    /**
     * 开启动画
     */
    private fun startAnimator() {
        // Animates the angle property from 45 to 405 once every 1200 ms linearly and forever,
        // which ObjectAnimator applies through setAngle.
        cancelAnimator()
        animator = ObjectAnimator.ofInt(this, "angle", 45, 45 + 360)
        animator?.duration = 1200
        animator?.interpolator = LinearInterpolator()
        animator?.repeatCount = ValueAnimator.INFINITE
        animator?.repeatMode = ValueAnimator.RESTART
        animator?.start()
    }

    /**
     * 取消动画
     */
    private fun cancelAnimator() {
        // Resets angle to 45 only if an animator was running.
        if (animator != null) {
            animator?.cancel()
            animator = null
            angle = 45
        }
    }

    /**
     * Setter the animator calls by name; invalidating redraws the rotated spokes.
     */
    fun setAngle(angle: Int) {
        this.angle = angle
        invalidate()
    }

    /**
     * Callback run whenever a refresh starts, from startRefurbish or from the drag release.
     */
    fun setListener(listener: () -> Unit): Unit {
        this.listener = listener
    }

    /** IChildScroll  */

    override fun stopNestedScroll(mSpinner: Int, isFling: Boolean): Int {
        // On release, if the whole indicator lies above the card and no refresh runs, arms a
        // refresh, records the indicator centre and tY, and returns the spinner value at which tY
        // equals imageTitleHeight.
        if (height - avatarToBottomHeight >= rectSearchF.bottom && !isRefurbish) {
            isStartRefurbishAnimation = true
            stopSearchHeight = rectSearchF.centerY()
            stopSearchTranslationY = translationY + minHeight()
            return imageTitleHeight - minHeight()
        } else if (mSpinner + minHeight() > titleHeight + (imageTitleHeight - titleHeight) / 2) {
            return imageTitleHeight - minHeight()
        }
        return 0
    }

    override fun changeScrollHeight(mSpinner: Int) {
        translationY = mSpinner.toFloat()
        // The armed refresh starts once the spinner has come back to the expanded height or below,
        // and the flag check keeps it from starting twice.
        if (isStartRefurbishAnimation && !isRefurbish && mSpinner <= imageTitleHeight - minHeight()) {
            listener?.invoke()
            startAnimator()
            isRefurbish = true
        }
        setChildLayout()
    }

    override fun maxHeight(): Int {
        // One third of the measured height, e.g. 450 px for a 1350 px header.
        return (getMeasuredHeight() / 1.5f / 2).toInt()
    }

    override fun minHeight(): Int {
        // Before onSizeChanged sets titleHeight, the same sum is computed from the children's
        // measured heights.
        return if (titleHeight == 0)
            titleBar.measuredHeight + headerBottomLayout.measuredHeight + statusBarHeight
        else
            titleHeight
    }

    override val view: View
        get() = this
}

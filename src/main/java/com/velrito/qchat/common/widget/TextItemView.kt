/*
 * Draws a list-item style row itself: a title and up to two subtitles, painted with three
 * TextPaints in one of six layouts chosen by the item_type attribute. The constructors read the
 * styled attributes into fields, build the paints and size any compound drawables. onMeasure then
 * combines measureWidth with measureHeight, which asks textHeight how tall each layout's content
 * is. onDraw shifts the canvas into the padded content box, targetRect, and hands off to one draw
 * method per layout. omitText (ellipsis truncation) and comminuteText (wrapping) serve both
 * measuring and drawing. Press states reach the background drawable and title colour through
 * drawableStateChanged, and the overridden invalidate is dropped while isInvalidate is false.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.annotation.StringRes
import android.support.v7.widget.AppCompatTextView
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

/**
 * The layout is fixed by type, which is one of the companion codes 1 to 6. For any other value
 * textHeight contributes no height and onDraw draws nothing beyond what super.onDraw paints.
 */
class TextItemView : AppCompatTextView {

    /**
     * 是否允许重绘
     */
    private var isInvalidate = false
    /**显示类型  */
    private var type: Int = 0
    /**标题颜色  **/
    private var titleColor: Int = 0
    /**标题字体大小  */
    private var titleSize: Float = 0.toFloat()
    /**标题字体间距  */
    private var titleSpace: Int = 0
    /** 标题是否加粗  */
    private var isTitleBold: Boolean = false

    /**子标题颜色  */
    private var subtitleColor: Int = 0
    /**首行第二个子标题颜色  */
    private var subtitleColor2: Int = 0
    /**子标题内容  */
    private var subtitleContent: String? = null
    /**首行第二个子标题内容  */
    private var subtitleContent2: String? = null
    /**子标题每行间距  */
    private var subtitleSpace: Int = 0
    /**子标题字体大小  */
    private var subtitleSize: Float = 0.toFloat()
    /**首行第二个子标题字体大小  */
    private var subtitleSize2: Float = 0.toFloat()

    /**主标题内容  */
    private var titleContent: String? = null

    /**按钮背景*/
    private var button: Drawable? = null
    /**
     * Side length used for drawables when neither imageWidth nor imageHeight is set, and also a
     * floor for the measured height in measureHeight.
     */
    private var imageSize: Int = 0
    /**
     * Zero means unset. Together with imageWidth it selects one of the four sizing cases in
     * setDrawableBounds.
     */
    private var imageHeight: Int = 0
    private var imageWidth: Int = 0
    /**
     * When non-zero, the left drawable is scaled to this width with its aspect ratio kept, and the
     * image size fields are ignored for it.
     */
    private var leftImageWidth: Int = 0

    /**内容绘制区域  */
    private var targetRect: Rect? = null
    /**
     * Title paint. onDraw resets its colour and alignment on every draw, and onDrawArticle
     * switches its alignment between RIGHT and LEFT while drawing.
     */
    private var mainPaint: TextPaint? = null
    private var subtitlePaint: TextPaint? = null
    /**
     * Paint for subtitleContent2 only, which is drawn right-aligned in the three_item layout.
     */
    private var subtitlePaint2: TextPaint? = null

    /**
     * Null when title_color is not set. updateTextColors then returns false, so state changes
     * never alter the title colour.
     */
    private var titleColorStateList: ColorStateList? = null

    /**是否混合图标颜色  */
    private var isColourMixture: Boolean = false

    /**
     * Read-only view of the current subtitle. Writes go through setSubtitle or setSubTitle, which
     * differ in how they treat empty input.
     */
    val subtitle: String?
        get() = this.subtitleContent

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    /**
     * Both shorter constructors end here. init runs only after the TextView super constructor has
     * finished.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * Null or empty input is ignored, so this setter cannot clear a subtitle; setSubTitle(String)
     * assigns without that check. requestLayout is needed because the measured height depends on
     * whether a subtitle exists.
     */
    fun setSubtitle(subtitle: String?) {
        if(TextUtils.isEmpty(subtitle)) {
            return
        }
        this.subtitleContent = subtitle
        requestLayout()
    }

    /**
     * The order matters: the paints copy sizes and colours from the fields read by initTypedArray,
     * and initDrawables tints with titleColor, which is only known after that read.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        initTypedArray(context, attrs, defStyleAttr)
        isInvalidate = true
        initTitlePaint()
        initSubtitlePaint()
        initSubtitlePaint2()
        initDrawables()
    }


    /**
     * With colour mixture on (the attribute defaults to true), every non-null compound drawable is
     * filled with titleColor through SRC_IN, so icons follow the title colour. This runs again
     * whenever titleColor changes.
     */
    private fun initDrawables() {
        if (isColourMixture) {
            for (drawable in compoundDrawables) {
                if (drawable != null) {
                    drawable.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }


    /**
     * Copies every TextItemView attribute into fields. No paint exists yet, so this only stores
     * values that the init* methods consume afterwards.
     */
    private fun initTypedArray(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextItemView, defStyleAttr, 0)

        targetRect = Rect()
        try {
            // The initial title colour is the state list's colour for the current drawable state,
            // with 0 for a state the list does not cover. Without a list it is black.
            titleColorStateList = typedArray.getColorStateList(R.styleable.TextItemView_title_color)
            titleColor = if (titleColorStateList != null) {
                titleColorStateList!!.getColorForState(drawableState, 0)
            } else Color.parseColor("#000000")
            subtitleColor = typedArray.getColor(R.styleable.TextItemView_subtitle_color, Color.parseColor("#000000"))
            subtitleColor2 = typedArray.getColor(R.styleable.TextItemView_subtitle_color2, Color.parseColor("#000000"))
            // The image_size default is DeviceUtils.dp2Px(context, 20f). The other image
            // dimensions default to 0, which means unset.
            imageSize = typedArray.getDimension(R.styleable.TextItemView_image_size, DeviceUtils.dp2Px(context, 20f).toFloat()).toInt()
            imageHeight = typedArray.getDimension(R.styleable.TextItemView_image_height, 0f).toInt()
            imageWidth = typedArray.getDimension(R.styleable.TextItemView_image_width, 0f).toInt()
            leftImageWidth = typedArray.getDimension(R.styleable.TextItemView_left_image_width, 0f).toInt()

            titleSpace = typedArray.getDimension(R.styleable.TextItemView_title_space, 0f).toInt()
            subtitleSpace = typedArray.getDimension(R.styleable.TextItemView_subtitle_space, 0f).toInt()
            isTitleBold = typedArray.getBoolean(R.styleable.TextItemView_is_title_bold, false)

            // Font sizes default to DeviceUtils.sp2px of 16 for the title and 10 for both
            // subtitles.
            titleSize = typedArray.getDimension(R.styleable.TextItemView_title_size, DeviceUtils.sp2px(context, 16f))
            subtitleSize = typedArray.getDimension(R.styleable.TextItemView_subtitle_size, DeviceUtils.sp2px(context, 10f))
            subtitleSize2 = typedArray.getDimension(R.styleable.TextItemView_subtitle_size2, DeviceUtils.sp2px(context, 10f))

            titleContent = typedArray.getString(R.styleable.TextItemView_title)
            subtitleContent = typedArray.getString(R.styleable.TextItemView_subtitle)
             subtitleContent2 = typedArray.getString(R.styleable.TextItemView_subtitle2)

            button = typedArray.getDrawable(R.styleable.TextItemView_press_background_drawable)

            // The item_type default is the companion code title (1), so an item with no type uses
            // the plain title layout.
            type = typedArray.getInt(R.styleable.TextItemView_item_type, title)
            isColourMixture = typedArray.getBoolean(R.styleable.TextItemView_is_colour_mixture, true)
        } finally {
            // Recycling in finally releases the TypedArray even when a lookup throws.
            typedArray.recycle()
        }

        // Reapplies the current compound drawables (left, top, right, bottom) through the override
        // below. Now that the image fields are read, their bounds follow image_size, image_width,
        // image_height and left_image_width.
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3])
    }


    /**
     * Returns true only when the state list gives a colour different from titleColor.
     * drawableStateChanged redraws only in that case.
     */
    private fun updateTextColors(): Boolean {
        if (titleColorStateList == null){
            return false
        }

        // Once the state-list colour differs from titleColor, titleColor takes the colour for the
        // current state, so later state changes keep updating the title colour.
        val stateColor = titleColorStateList!!.getColorForState(drawableState, 0)
        if (stateColor != titleColor) {
            titleColor = stateColor
            initDrawables()
            return true
        }
        return false
    }

    /**
     * All three paints are left-aligned, filled and anti-aliased. The title paint is bold only
     * when is_title_bold is set.
     */
    private fun initTitlePaint() {
        mainPaint = TextPaint()
        mainPaint!!.textAlign = Paint.Align.LEFT
        mainPaint!!.style = Paint.Style.FILL
        mainPaint!!.isAntiAlias = true
        mainPaint!!.textSize = titleSize
        mainPaint!!.color = titleColor
        if (isTitleBold) {
            mainPaint!!.typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun initSubtitlePaint() {
        subtitlePaint = TextPaint()
        subtitlePaint!!.textAlign = Paint.Align.LEFT
        subtitlePaint!!.style = Paint.Style.FILL
        subtitlePaint!!.isAntiAlias = true
        subtitlePaint!!.textSize = subtitleSize
        subtitlePaint!!.color = subtitleColor
    }

    private fun initSubtitlePaint2() {
        subtitlePaint2 = TextPaint()
        subtitlePaint2!!.textAlign = Paint.Align.LEFT
        subtitlePaint2!!.style = Paint.Style.FILL
        subtitlePaint2!!.isAntiAlias = true
        subtitlePaint2!!.textSize = subtitleSize2
        subtitlePaint2!!.color = subtitleColor2
    }

    /**
     * Computes the content height for the current type from font metrics, adding the compound
     * paddings. Wrapping layouts take the width from widthMeasureSpec. A layout whose required
     * text is missing measures as padding only.
     */
    private fun textHeight(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        var height = 0
        // For title and grid, a title alone takes one line, for example bottom 6 and top -20 give
        // 26 plus padding. Title plus subtitle adds the subtitle line height and titleSpace. A
        // subtitle alone measures as padding only.
        if (type == title || type == grid) {
            if (!TextUtils.isEmpty(titleContent) && TextUtils.isEmpty(subtitleContent)) {
                val metricsInt = mainPaint!!.fontMetricsInt
                height = metricsInt.bottom - metricsInt.top + compoundPaddingTop + compoundPaddingBottom
            } else if (!TextUtils.isEmpty(titleContent) && !TextUtils.isEmpty(subtitleContent)) {
                val titleMetricsInt = mainPaint!!.fontMetricsInt
                val subtitleMetricsInt = subtitlePaint!!.fontMetricsInt
                height = (titleMetricsInt.bottom - titleMetricsInt.top + (subtitleMetricsInt.bottom - subtitleMetricsInt.top) + titleSpace + compoundPaddingTop
                        + compoundPaddingBottom)
            } else {
                height = compoundPaddingTop + compoundPaddingBottom
            }
        } else if (type == three_item) {
            if (!TextUtils.isEmpty(titleContent) && !TextUtils.isEmpty(subtitleContent)) {
                val titleFm = mainPaint!!.fontMetricsInt
                val subtitleFm = subtitlePaint!!.fontMetricsInt

                var lineCount: Int
                if (subtitleContent!!.indexOf("\n") >= 0) {
                    lineCount = 0
                    for (str in subtitleContent!!.split("\n")) {

                        lineCount += comminuteText(str, subtitlePaint!!,
                                (View.MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft
                                        - compoundPaddingRight).toFloat()).size
                    }
                } else {
                    lineCount = comminuteText(subtitleContent!!, subtitlePaint!!,
                            (View.MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft
                                    - compoundPaddingRight).toFloat()).size
                }
                height = (titleFm.bottom - titleFm.top
                        + (subtitleFm.bottom - subtitleFm.top + subtitleSpace)
                        * lineCount + subtitleSpace + titleSpace + compoundPaddingTop + compoundPaddingBottom)
            } else {
                height = compoundPaddingTop + compoundPaddingBottom
            }
        } else if (type == article) {
            if (!TextUtils.isEmpty(titleContent)) {
                var lineCount: Int = 0
                var lineNumberStr = ""
                var lineContent = ""
                // The number column is at least as wide as "99.", so short numbers such as "1."
                // still leave the content starting at the same x.
                val baseNumWidth = mainPaint!!.measureText("99.")
                val titleFm = mainPaint!!.fontMetricsInt
                // A newline at index 0 takes the single-line branch, unlike onDrawArticle, which
                // draws such text line by line. Measured height and drawing can disagree for it.
                if (titleContent!!.indexOf("\n") > 0) {
                    for (titleItem in titleContent!!.split("\n")) {
                        // 每行以 %hd 分隔序号与内容
                        val splitTitle = titleItem.split("%hd")
                        // Exactly two parts give the number and the content. A line with no
                        // separator is all content. With more than two parts, the content is
                        // everything after the first "%hd": for example "1.%hdA%hdB" gives number
                        // "1." and content "A%hdB", because 3 is the length of "%hd".
                        if (splitTitle.size == 2) {
                            lineNumberStr = splitTitle[0]
                            lineContent = splitTitle[1]
                        } else if (splitTitle.size <= 1) {
                            lineContent = splitTitle[0]
                        } else if (splitTitle.size > 1) {
                            lineNumberStr = splitTitle[0]
                            lineContent = titleItem.substring(lineNumberStr.length + 3)
                        }

                        val lineNumWidth = mainPaint!!.measureText(lineNumberStr)

                        val baseX = if (lineNumWidth < baseNumWidth) baseNumWidth else lineNumWidth

                        // Each entry wraps in the full measure width minus padding and the number
                        // column. Every wrapped piece adds one row.
                        lineCount += comminuteText(lineContent, mainPaint!!,
                                (View.MeasureSpec.getSize(widthMeasureSpec)).toFloat() - compoundPaddingLeft
                                        - compoundPaddingRight - baseX).size
                    }
                } else {
                    val splitTitle = titleContent!!.split("%hd")
                    if (splitTitle.size == 2) {
                        lineNumberStr = splitTitle[0]
                        lineContent = splitTitle[1]
                    } else if (splitTitle.size <= 1) {
                        lineContent = splitTitle[0]
                    } else if (splitTitle.size > 1) {
                        lineNumberStr = splitTitle[0]
                        lineContent = titleContent!!.substring(lineNumberStr.length + 3)
                    }

                    val lineNumWidth = mainPaint!!.measureText(lineNumberStr)

                    val baseX = if (lineNumWidth < baseNumWidth) baseNumWidth else lineNumWidth

                    lineCount += comminuteText(lineContent, mainPaint!!,
                            (View.MeasureSpec.getSize(widthMeasureSpec)).toFloat() - compoundPaddingLeft
                                    - compoundPaddingRight - baseX).size
                }
                val metricsInt = titleFm.bottom - titleFm.top
                // One extra line height is added to the rows. Example: line height 25, titleSpace
                // 5 and lineCount 2 give 25 + 30×2 = 85 plus padding, which covers the baselines
                // that onDrawArticle places at 25 and 55.
                height = metricsInt + (metricsInt + titleSpace) * lineCount + compoundPaddingTop + compoundPaddingBottom
            } else {
                height = compoundPaddingTop + compoundPaddingBottom
            }
        } else if (type == leftAndRight) {
            if (!TextUtils.isEmpty(titleContent)) {
                val metricsInt = mainPaint!!.fontMetricsInt
                height = metricsInt.bottom - metricsInt.top + compoundPaddingTop + compoundPaddingBottom
            } else {
                height = compoundPaddingTop + compoundPaddingBottom
            }
        } else if (type == tab) {
            if (!TextUtils.isEmpty(titleContent) && TextUtils.isEmpty(subtitleContent)) {
                val metricsInt = mainPaint!!.fontMetricsInt
                height = metricsInt.bottom - metricsInt.top + compoundPaddingTop + compoundPaddingBottom
            } else if (TextUtils.isEmpty(titleContent) && !TextUtils.isEmpty(subtitleContent)) {
                val subtitleFm = subtitlePaint!!.fontMetricsInt
                height = (subtitleFm.bottom - subtitleFm.top + compoundPaddingTop + compoundPaddingBottom)
            } else if (!TextUtils.isEmpty(titleContent) && !TextUtils.isEmpty(subtitleContent)) {
                val titleFm = mainPaint!!.fontMetricsInt
                val subtitleFm = subtitlePaint!!.fontMetricsInt
                val subtitleWidth = (View.MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft
                        - compoundPaddingRight - titleSpace).toFloat()
                val splitSubtitle = comminuteText(subtitleContent!!, subtitlePaint!!, subtitleWidth)
                if (titleFm.bottom - titleFm.top > (titleFm.bottom - titleFm.top)
                        * splitSubtitle.size) {
                    height = titleFm.bottom - titleFm.top + compoundPaddingTop + compoundPaddingBottom
                } else {
                    // diff is half the title line height minus half the subtitle line height. For
                    // example, title 30, subtitle 20 and three subtitle lines give 20×3 + (15 −
                    // 10) = 65 plus padding.
                    val diff = (titleFm.bottom - titleFm.top) / 2 - (subtitleFm.bottom - subtitleFm.top) / 2
                    height = ((subtitleFm.bottom - subtitleFm.top) * splitSubtitle.size
                            + diff + compoundPaddingTop + compoundPaddingBottom)
                }
            } else {
                height = compoundPaddingTop + compoundPaddingBottom
            }
        } else {
            height = 0
        }
        return height
    }

    /**
     * The pressed background is updated first. If its state changes, the view redraws and returns
     * before updateTextColors, so the title colour is not re-read in that call.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val state = drawableState
        if (button != null && button!!.isStateful) {
            if (button!!.setState(state)) {
                invalidate()
                return
            }
        }

        if (!updateTextColors()) {
            return
        }
        invalidate()
    }

    /**
     * Applies this view's sizing to each drawable before handing them to setCompoundDrawables,
     * which uses the drawables' existing bounds. TextView's intrinsic sizes are therefore not
     * used.
     */
    override fun setCompoundDrawablesWithIntrinsicBounds(left: Drawable?, top: Drawable?, right: Drawable?,
                                                         bottom: Drawable?) {
        if (leftImageWidth != 0) {
            if (left != null) {
                // Example: leftImageWidth 60 with an intrinsic size of 30×20 gives a ratio of 2
                // and bounds of 60×40.
                val leftRatio = leftImageWidth / left!!.intrinsicWidth.toFloat()
                val h = (leftRatio * left!!.intrinsicHeight).toInt()
                left!!.setBounds(0, 0, leftImageWidth, h)
            }
        } else {
            setDrawableBounds(left)
        }
        setDrawableBounds(right)
        setDrawableBounds(top)
        setDrawableBounds(bottom)
        setCompoundDrawables(left, top, right, bottom)
    }

    /**
     * Null is skipped. If both imageWidth and imageHeight are set, they are used as given. If
     * neither is set, the drawable becomes an imageSize square. If only one is set, the other side
     * is scaled by the aspect ratio.
     */
    private fun setDrawableBounds(drawable: Drawable?) {
        if (drawable == null) {
            return
        }

        if (imageHeight != 0 && imageWidth != 0) {
            drawable!!.setBounds(0, 0, imageWidth, imageHeight)
        } else if (imageHeight == 0 && imageWidth == 0) {
            drawable!!.setBounds(0, 0, imageSize, imageSize)
        } else if (imageHeight != 0) {
            // Example: imageHeight 40 with an intrinsic size of 20×10 gives a ratio of 4 and
            // bounds of 80×40.
            val heightRatio = imageHeight / drawable.intrinsicHeight.toFloat()
            drawable!!.setBounds(0, 0, (drawable.intrinsicWidth * heightRatio).toInt(), imageHeight)
        } else {
            // Example: imageWidth 30 with an intrinsic size of 20×10 gives a ratio of 1.5 and
            // bounds of 30×15.
            val widthRatio = imageWidth / drawable.intrinsicWidth.toFloat()
            val w = (widthRatio * drawable.intrinsicHeight).toInt()
            drawable!!.setBounds(0, 0, imageWidth, w)
        }
    }


    /**
     * super.onMeasure is not called, so TextView's own text layout plays no part in the size. The
     * background is stretched to the full measured box, so onDraw can draw it untranslated.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(
                widthMeasureSpec, heightMeasureSpec))
        if (button != null) {
            button!!.setBounds(0, 0, measuredWidth, measuredHeight)
        }
    }

    /**
     * Only AT_MOST (wrap content) is computed here; in other modes the incoming value is returned
     * unchanged. Null checks are used, so an empty subtitle still counts as present in this
     * method.
     */
    private fun measureWidth(measureSpec: Int): Int {
        var measureSpec = measureSpec
        val title = titleContent
        val subtitle = subtitleContent
        // With no title and no subtitle, wrap content shrinks to the horizontal compound padding.
        if (title == null && subtitle == null) {
            val mode = View.MeasureSpec.getMode(measureSpec)
            if (mode == View.MeasureSpec.AT_MOST) {
                measureSpec = compoundPaddingLeft + compoundPaddingRight
            }
        } else {
            val mode = View.MeasureSpec.getMode(measureSpec)
            if (mode == View.MeasureSpec.AT_MOST) {
                var width = 0
                // For title and grid the wider of the two lines sets the width. For leftAndRight
                // both texts sit side by side, so their widths are added. Other types leave the
                // width at 0.
                if (type == TextItemView.title || type == grid) {
                    if (title != null && subtitle == null) {
                        width = mainPaint!!.measureText(title).toInt()
                    } else if (title == null && subtitle != null) {
                        width = subtitlePaint!!.measureText(subtitle).toInt()
                    } else if (title != null && subtitle != null) {
                        width = mainPaint!!.measureText(title).toInt()
                        val subtitleWidth = subtitlePaint!!.measureText(subtitle).toInt()
                        if (width <= subtitleWidth) {
                            width = subtitleWidth
                        }
                    }
                } else if (type == leftAndRight) {
                    if (title != null && subtitle != null) {
                        val titleWidth = mainPaint!!.measureText(title).toInt()
                        val subtitleWidth = subtitlePaint!!.measureText(subtitle).toInt()
                        width = titleWidth + subtitleWidth
                    } else if (title != null) {
                        width = mainPaint!!.measureText(title).toInt()
                    }
                }
                // Wrap-content width is capped at the smaller of the parent's limit and
                // DeviceUtils.width. A zero width (for example an unhandled type) also falls back
                // to that cap.
                val maxWidth = Math.min(View.MeasureSpec.getSize(measureSpec), DeviceUtils.width)
                // Example: padding 16+16 and a 120 px title within a 300 px cap give 152. A 400 px
                // title exceeds the cap and gives 300.
                if (width != 0 && compoundPaddingLeft + width + compoundPaddingRight <= maxWidth) {
                    measureSpec = width + compoundPaddingLeft + compoundPaddingRight
                } else {
                    measureSpec = maxWidth
                }
            }
        }
        return measureSpec
    }


    /**
     * Returns the parent's size for EXACTLY. Otherwise the content height from textHeight is
     * raised to at least imageHeight, or to imageSize when no raise to imageHeight was needed. The
     * result is clamped by the parent's size for AT_MOST.
     */
    private fun measureHeight(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        var size = View.MeasureSpec.getSize(heightMeasureSpec)
        if (mode != View.MeasureSpec.EXACTLY) {
            var height = textHeight(widthMeasureSpec, heightMeasureSpec)
            // Example: with imageHeight 0 and imageSize 60, a text height of 30 becomes 60. With
            // imageHeight 40, the same 30 becomes 40 even though imageSize is larger.
            if (height < imageHeight) {
                height = imageHeight
            } else if (height < imageSize) {
                height = imageSize
            }
            if (mode == View.MeasureSpec.AT_MOST) {
                size = Math.min(height, size)
            } else {
                size = height
            }
        }
        return size
    }

    override fun onDraw(canvas: Canvas) {
        // super.onDraw still runs, so TextView draws its compound drawables before the background
        // and the custom text are drawn on top.
        super.onDraw(canvas)
        val paddingLeft = compoundPaddingLeft
        val paddingTop = compoundPaddingTop
        val paddingRight = compoundPaddingRight
        val paddingBottom = compoundPaddingBottom
        if (button != null) {
            canvas.save()
            button!!.draw(canvas)
            canvas.restore()
        }
        canvas.save()
        // After the translation, targetRect starts at (0, 0) and spans the padded content area.
        // For example, a width of 200 with 16 padding on each side gives a 168-wide rect.
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        targetRect!!.set(0, 0, width - paddingRight - paddingLeft, height - paddingBottom - paddingTop)
        val colors = ColorStateList.valueOf(titleColor)
        // The title colour is re-copied into the paint on every draw, which is how setTitleColor
        // and updateTextColors reach the screen.
        mainPaint!!.color = colors.getColorForState(this.drawableState, 0)
        // The x passed to drawText follows each paint's alignment: left edges for LEFT, centerX
        // for grid's CENTER, and the right edge for RIGHT subtitles.
        if (type == title) {
            mainPaint!!.textAlign = Paint.Align.LEFT
            subtitlePaint!!.textAlign = Paint.Align.LEFT
            onDrawTitle(canvas)
        } else if (type == leftAndRight) {
            mainPaint!!.textAlign = Paint.Align.LEFT
            subtitlePaint!!.textAlign = Paint.Align.RIGHT
            onDrawLeftAndRight(canvas)
        } else if (type == tab) {
            mainPaint!!.textAlign = Paint.Align.LEFT
            subtitlePaint!!.textAlign = Paint.Align.LEFT
            onDrawTab(canvas)
        } else if (type == grid) {
            mainPaint!!.textAlign = Paint.Align.CENTER
            subtitlePaint!!.textAlign = Paint.Align.CENTER
            onDrawGrid(canvas)
        } else if (type == three_item) {
            mainPaint!!.textAlign = Paint.Align.LEFT
            subtitlePaint!!.textAlign = Paint.Align.LEFT
            subtitlePaint2!!.textAlign = Paint.Align.RIGHT
            onThreeItem(canvas)
        } else if (type == article) {
            // The article layout sets the paint alignment itself for each line, so no alignment is
            // set here.
            onDrawArticle(canvas)
        }
        canvas.restore()
    }

    /**
     * 文字垂直居中
     */
    private fun onDrawTitle(canvas: Canvas) {
        // The baseline centerY − (bottom + top) / 2 puts the text's vertical midpoint on centerY.
        // For example, top −20, bottom 6 and centerY 30 give 30 − 3 + 10 = 37.
        if (!TextUtils.isEmpty(titleContent) && TextUtils.isEmpty(subtitleContent)) {
            val fm = mainPaint!!.fontMetricsInt
            val y = (targetRect!!.centerY() - fm.bottom / 2 - fm.top / 2)
            // The truncated string is only drawn, so titleContent keeps the full text for a later
            // wider layout.
            val drawTitle = omitText(titleContent!!, mainPaint!!, (targetRect!!.right - targetRect!!.left).toFloat())
            canvas.drawText(drawTitle, targetRect!!.left.toFloat(), y.toFloat(), mainPaint!!)
        } else if (!TextUtils.isEmpty(titleContent) && !TextUtils.isEmpty(subtitleContent)) {
            val titleFm = mainPaint!!.fontMetricsInt
            val subtitleFm = subtitlePaint!!.fontMetricsInt
            // titleHeight is the whole two-line block, so the title baseline sits below the block
            // top by −titleFm.top. The subtitle baseline then follows one title line plus
            // titleSpace later.
            val titleHeight = (titleFm.bottom - titleFm.top + (subtitleFm.bottom - subtitleFm.top) + titleSpace)
            val titleY = (targetRect!!.centerY() - titleHeight / 2 - titleFm.top).toInt()
            val subtitleY = (targetRect!!.centerY() - titleHeight / 2 + titleFm.bottom - titleFm.top + titleSpace - subtitleFm.top).toInt()
            val drawTitle = omitText(titleContent!!, mainPaint!!, (targetRect!!.right - targetRect!!.left).toFloat())
            canvas.drawText(drawTitle, targetRect!!.left.toFloat(), titleY.toFloat(), mainPaint!!)
            val drawSubtitle = omitText(subtitleContent!!, subtitlePaint!!,
                    (targetRect!!.right - targetRect!!.left).toFloat())
            canvas.drawText(drawSubtitle, targetRect!!.left.toFloat(), subtitleY.toFloat(), subtitlePaint!!)
        }
    }

    /**
     * 文字分左右两边并分别对齐
     */
    private fun onDrawLeftAndRight(canvas: Canvas) {
        // A null subtitle becomes "", which lets getDesiredWidth and drawText run for a title-only
        // row.
        if (subtitleContent == null) {
            subtitleContent = ""
        }
        if (!TextUtils.isEmpty(titleContent)) {
            val titleWidth = Layout.getDesiredWidth(titleContent, mainPaint)
            var subtitleWidth = Layout.getDesiredWidth(subtitleContent, subtitlePaint)
            var drawTitle = titleContent!!
            var drawSubtitle = subtitleContent!!
            // The subtitle is shortened only when it is more than twice as wide as the title and
            // does not fit beside it. Example: a 300 rect, title 80 and subtitle 250 give 160 <
            // 250 and 250 > 220, so the subtitle is cut to 220. The title is then cut to whatever
            // width remains.
            if (2 * titleWidth < subtitleWidth) {
                if (subtitleWidth > targetRect!!.right - targetRect!!.left - titleWidth) {
                    drawSubtitle = omitText(drawSubtitle, subtitlePaint!!,
                            (targetRect!!.right - targetRect!!.left - titleWidth))
                    subtitleWidth = Layout.getDesiredWidth(drawSubtitle, subtitlePaint)
                }
            }
            if (titleWidth > targetRect!!.right - targetRect!!.left - subtitleWidth) {
                drawTitle = omitText(drawTitle, mainPaint!!,
                        (targetRect!!.right - targetRect!!.left - subtitleWidth))
            }
            val titleFm = mainPaint!!.fontMetricsInt
            val subtitleFm = subtitlePaint!!.fontMetricsInt
            // (height − bottom − ascent) / 2 centres the text between its ascent and bottom. For
            // example, height 40, ascent −18 and bottom 6 give 26.
            val titleY = (targetRect!!.bottom - targetRect!!.top - titleFm.bottom - titleFm.ascent) / 2
            val subtitleY = (targetRect!!.bottom - targetRect!!.top - subtitleFm.bottom - subtitleFm.top) / 2
            canvas.drawText(drawTitle, targetRect!!.left.toFloat(), titleY.toFloat(), mainPaint!!)
            canvas.drawText(drawSubtitle, targetRect!!.right.toFloat(), subtitleY.toFloat(), subtitlePaint!!)
        }
    }

    /**
     * tab显示
     */
    private fun onDrawTab(canvas: Canvas) {
        if (subtitleContent == null) {
            subtitleContent = ""
        }
        if (!TextUtils.isEmpty(titleContent)) {
            var drawTitle = titleContent!!
            // The title is truncated to titleSpace because that value is the title column's width;
            // the subtitle is drawn from left + titleSpace.
            if (Layout.getDesiredWidth(titleContent, mainPaint) > titleSpace) {
                drawTitle = omitText(drawTitle, mainPaint!!, titleSpace.toFloat())
            }
            val titleFm = mainPaint!!.fontMetricsInt
            val subtitleFm = subtitlePaint!!.fontMetricsInt
            if (!TextUtils.isEmpty(subtitleContent)) {
                val splitSubtitle = comminuteText(subtitleContent!!, subtitlePaint!!,
                        (targetRect!!.right - targetRect!!.left - titleSpace).toFloat())
                // With more than one wrapped line the title is pinned to the top and the subtitle
                // lines stack downward. A single line is centred, and only the unsplit
                // subtitle string is drawn.
                if (splitSubtitle.size > 1) {
                    val titleY = -titleFm.top
                    val subtitleY = (titleFm.bottom - titleFm.top - subtitleFm.bottom - subtitleFm.top) / 2
                    canvas.drawText(drawTitle, targetRect!!.left.toFloat(), titleY.toFloat(), mainPaint!!)
                    for (i in splitSubtitle.indices) {
                        val subtitle = splitSubtitle[i]
                        canvas.drawText(subtitle, (targetRect!!.left + titleSpace).toFloat(),
                                (subtitleY + (subtitleFm.bottom - subtitleFm.top) * i).toFloat(), subtitlePaint!!)
                    }

                } else {
                    val titleY = (targetRect!!.bottom - targetRect!!.top - titleFm.bottom - titleFm.ascent) / 2
                    val subtitleY = (targetRect!!.bottom - targetRect!!.top - subtitleFm.bottom - subtitleFm.top) / 2

                    canvas.drawText(drawTitle, targetRect!!.left.toFloat(), titleY.toFloat(), mainPaint!!)
                    canvas.drawText(subtitleContent!!, (targetRect!!.left + titleSpace).toFloat(), subtitleY.toFloat(), subtitlePaint!!)
                }
            } else {
                val titleY = (targetRect!!.bottom - targetRect!!.top - titleFm.bottom - titleFm.ascent) / 2

                canvas.drawText(drawTitle, targetRect!!.left.toFloat(), titleY.toFloat(), mainPaint!!)
            }
        }
    }

    /**
     * 上下显示的Grid
     */
    private fun onDrawGrid(canvas: Canvas) {
        // Both lines are centred horizontally on centerX. Only the subtitle is ellipsised to the
        // rect width; the title is drawn in full.
        if (!TextUtils.isEmpty(titleContent) && TextUtils.isEmpty(subtitleContent)) {
            val fm = mainPaint!!.fontMetricsInt
            val y = (targetRect!!.bottom - targetRect!!.top - fm.bottom - fm.ascent) / 2
            canvas.drawText(titleContent!!, targetRect!!.centerX().toFloat(), y.toFloat(), mainPaint!!)
        } else if (!TextUtils.isEmpty(subtitleContent) && !TextUtils.isEmpty(titleContent)) {
            val titleFm = mainPaint!!.fontMetricsInt
            val subtitleFm = subtitlePaint!!.fontMetricsInt
            val titleHeight = (titleFm.bottom - titleFm.top + (subtitleFm.bottom - subtitleFm.top) + titleSpace)
            val titleY = (targetRect!!.centerY() - titleHeight / 2 - titleFm.top)
            val subtitleY = (targetRect!!.centerY() - titleHeight / 2 + titleFm.bottom - titleFm.top + titleSpace - subtitleFm.top)
            canvas.drawText(titleContent!!, targetRect!!.centerX().toFloat(), titleY.toFloat(), mainPaint!!)
            val drawSubtitle = omitText(subtitleContent!!, subtitlePaint!!,
                    (targetRect!!.right - targetRect!!.left).toFloat())
            canvas.drawText(drawSubtitle, targetRect!!.centerX().toFloat(), subtitleY.toFloat(), subtitlePaint!!)
        }
    }

    /**
     * 三项显示
     */
    private fun onThreeItem(canvas: Canvas) {
        // Nothing is drawn unless both title and subtitle are non-empty, which matches the
        // padding-only height from textHeight. The title baseline lies one full title line below
        // the top.
        if (!TextUtils.isEmpty(subtitleContent) && !TextUtils.isEmpty(titleContent)) {
            val titleFm = mainPaint!!.fontMetricsInt
            val subtitleFm = subtitlePaint!!.fontMetricsInt
            val titleY = targetRect!!.top + (titleFm.bottom - titleFm.top)
            canvas.drawText(titleContent!!, targetRect!!.left.toFloat(), titleY.toFloat(), mainPaint!!)

            val splitSubtitle = ArrayList<String>()
            if (subtitleContent!!.indexOf("\n") >= 0) {
                for (str in subtitleContent!!.split("\n")) {

                    // The wrap width comes from measuredWidth minus padding, the same width
                    // textHeight wrapped against, so the drawn row count matches the measured one.
                    splitSubtitle.addAll(comminuteText(str, subtitlePaint!!,
                            (measuredWidth - compoundPaddingLeft - compoundPaddingRight)
                                    .toFloat()))
                }
            } else {
                splitSubtitle.addAll(comminuteText(subtitleContent!!, subtitlePaint!!,
                        (measuredWidth - compoundPaddingLeft - compoundPaddingRight).toFloat()))
            }

            var i = 1
            for (s in splitSubtitle) {
                canvas.drawText(s, targetRect!!.left.toFloat(),
                        (titleY + titleSpace + (subtitleFm.bottom - subtitleFm.top + subtitleSpace) * i).toFloat(),
                        subtitlePaint!!)
                i++
            }

            if (!TextUtils.isEmpty(subtitleContent2)) {
                // The second subtitle is right-aligned at the right edge on the title's baseline,
                // using its own paint and size.
                canvas.drawText(subtitleContent2!!, targetRect!!.right.toFloat(), titleY.toFloat(), subtitlePaint2!!)
            }
        }
    }


    /**
     * 文章论述型文字处理，每行以 %hd 分隔序号与内容
     */
    private fun onDrawArticle(canvas: Canvas) {
        // In this loop an entry without "%hd" resets lineNumberStr to "", so no number is drawn
        // for it.
        var lineNumberStr = ""
        var lineContent = ""
        val baseX = mainPaint!!.measureText("99.")
        val titleFm = mainPaint!!.fontMetricsInt
        val titleHeight = titleFm.bottom - titleFm.top
        val layoutWidth = measuredWidth
        // The text is drawn line by line, split at each newline. Single-line article text is
        // drawn as one line.
        if (titleContent != null) {
            var baseY: Int
            var baseBottomY: Int
            var lineCount = 0
            // lineCount runs across all entries, so every wrapped piece of every entry gets its
            // own row. For example, line height 25 and titleSpace 5 give baselines at 25, 55, 85
            // and so on.
            for (titleItem in titleContent!!.split("\n")) {
                val splitTitle = titleItem.split("%hd")
                if (splitTitle.size == 2) {
                    lineNumberStr = splitTitle[0]
                    lineContent = splitTitle[1]
                } else if (splitTitle.size <= 1) {
                    lineNumberStr = ""
                    lineContent = splitTitle[0]
                } else if (splitTitle.size > 1) {
                    lineNumberStr = splitTitle[0]
                    lineContent = titleItem.substring(lineNumberStr.length + 3)
                }

                val lineNumWidth = mainPaint!!.measureText(lineNumberStr)

                val finalBaseX = if (lineNumWidth < baseX) baseX else lineNumWidth

                // The number is drawn right-aligned so that it ends where the content column
                // begins. Alignment is set back to LEFT for the content, and the paint is left
                // that way afterwards.
                mainPaint!!.textAlign = Paint.Align.RIGHT
                baseY = (targetRect!!.top + titleHeight + (titleHeight + titleSpace) * lineCount).toInt()
                canvas.drawText(lineNumberStr, targetRect!!.left + finalBaseX, baseY.toFloat(), mainPaint!!)
                mainPaint!!.textAlign = Paint.Align.LEFT
                val splitLineContent = comminuteText(lineContent, mainPaint!!, (layoutWidth - compoundPaddingLeft - compoundPaddingRight).toFloat() - finalBaseX)
                for (str in splitLineContent) {
                    baseBottomY = (targetRect!!.top + titleHeight + (titleHeight + titleSpace) * lineCount).toInt()
                    canvas.drawText(str, targetRect!!.left + finalBaseX, baseBottomY.toFloat(), mainPaint!!)
                    lineCount++
                }
            }
        }
    }

    /**
     * 截取字符串，超出宽度时以省略号结尾
     */
    private fun omitText(content: String, paint: Paint, maxWidth: Float): String {

        var content = content

        if (paint.measureText(content) <= maxWidth) {
            return content
        }
        val dis = paint.measureText("...   ")
        var len = content.length
        while (paint.measureText(content) > maxWidth) {

            if (paint.measureText(content, 0, len) < maxWidth - dis) {
                content = content.subSequence(0, len).toString() + "..."
                break
            }
            if (len <= 0) {
                break
            }
            len -= 1
        }
        return content
    }

    /**
     * 按宽度拆分字符串为多行
     */
    private fun comminuteText(content: String, paint: Paint, maxWidth: Float): List<String> {

        val list = ArrayList<String>()
        if (paint.measureText(content) <= maxWidth) {
            list.add(content)
            return list
        }

        var content2 = "" + content
        var len = content.length
        // This greedily takes the longest prefix narrower than maxWidth and repeats on the rest,
        // with the last remainder added unsplit. If not even one character fits, len reaches 0
        // and the loop ends with the remaining text as a single line.
        while (paint.measureText(content2) > maxWidth && len > 0) {
            if (paint.measureText(content2, 0, len) < maxWidth) {
                list.add(content2.subSequence(0, len).toString())
                content2 = content2.subSequence(len, content2.length).toString()
                len = content2.length
            } else {
                len -= 1
            }
        }
        list.add(content2)
        return list
    }

    /**
     * Null is ignored, but an empty string is stored; the layouts treat it through isEmpty as no
     * title.
     */
    fun setTitle(title: String?) {

        if (title == null) {
            return
        }

        this.titleContent = title
        requestLayout()
    }

    /**
     * Unlike the String overload, this always replaces the title with the resource text.
     */
    fun setTitle(@StringRes title: Int) {
        this.titleContent = context.getString(title)
        requestLayout()
    }

    fun getTitle(): String? {
        return titleContent
    }

    fun setSubTitle(subtitle: Int) {
        this.subtitleContent = resources.getString(subtitle)
        requestLayout()
    }

    /**
     * Assigns without checks, so an empty string here hides the subtitle in every layout's isEmpty
     * checks. measureWidth still counts it as present, because it only checks for null.
     */
    fun setSubTitle(subtitle: String) {
        this.subtitleContent = subtitle
        requestLayout()
    }

    /**
     * The colour also replaces the title colour list, so later state changes keep it. The paint
     * colour is reset from titleColor in onDraw.
     */
    fun setTitleColor(titleColor: Int) {
        this.titleColor = titleColor
        titleColorStateList = ColorStateList.valueOf(titleColor)
        initDrawables()
        invalidate()
    }

    /**
     * The bounds are recomputed through the override, so the new size only matters for drawables
     * sized by imageSize, that is when imageWidth and imageHeight are both zero.
     */
    fun setImageSize(iconSize: Int) {
        this.imageSize = iconSize
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
                compoundDrawables[3])
        invalidate()
    }


    /**
     * subtitlePaint was built at init and is updated here, so the new colour reaches the drawn
     * subtitle.
     */
    fun setSubtitleColor(totalSubtitleColor: Int) {
        this.subtitleColor = totalSubtitleColor
        subtitlePaint!!.color = totalSubtitleColor
        invalidate()
    }

    /**
     * Every invalidate in this class goes through this gate, including those from setters and
     * drawableStateChanged. requestLayout is not gated.
     */
    override fun invalidate() {
        if (isInvalidate) {
            super.invalidate()
        }
    }

    /**
     * 设置是否允许刷新
     */
    fun setInvalidate(isInvalidate: Boolean) {
        // Turning redrawing back on triggers one redraw, which catches up on changes dropped while
        // it was off.
        this.isInvalidate = isInvalidate
        if (isInvalidate) {
            invalidate()
        }
    }

    /**
     * Layout codes matched against item_type. They are private and type has no setter, so the
     * layout can only be chosen from XML.
     */
    companion object {
        private val title = 1
        private val leftAndRight = 2
        private val grid = 3
        private val tab = 4
        private val three_item = 5
        private val article = 6
    }
}

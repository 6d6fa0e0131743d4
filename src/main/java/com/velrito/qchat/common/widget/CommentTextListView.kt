/*
 * Draws a list of comments as "name:" plus text rows on a fixed background, under a hint line that
 * shows either a no-comments message or the comment count. addAll clears the rows and then
 * resolves each comment's sender through FriendLoader. It appends an Item as each lookup calls
 * back, in the order the callbacks arrive. It also resets mHeight so that onMeasure sums the
 * wrapped line heights again. Each Item measures its own line height and name width, and splits
 * its text into lines, caching the result. onDraw walks the same lines at the same width to place
 * them.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.voiceimg.model.VICommentModel

class CommentTextListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var accountPaint: TextPaint = TextPaint()
    private var contentPaint: TextPaint = TextPaint()
    private var hintPaint: TextPaint = TextPaint()
    private var titleColor: Int = Color.BLACK
    private var titleSize: Float = DeviceUtils.sp2px(context, 14f).toFloat()
    private var contentColor: Int = Color.BLACK
    private var hintColor: Int = Color.GRAY
    private var contentSize: Float = DeviceUtils.sp2px(context, 14f).toFloat()
    /**
     * itemSpace is added once per comment and textSpace once per line, in both onMeasure and
     * onDraw.
     */
    private var itemSpace: Float = DeviceUtils.dp2Px(context, 4f).toFloat()
    private var textSpace: Float = DeviceUtils.dp2Px(context, 2f).toFloat()
    private var list: MutableList<Item> = mutableListOf()
    private var hint: String = "没有评论"
    /**
     * Read only by initAccountPaint during init, so changing it later has no effect.
     */
    private var isAccountBold: Boolean = true

    /**
     * A value of 0 means the height is not yet computed.
     */
    private var mHeight = 0
    private var hintHeight = 0


    /**
     * The account and content paints are set up here, before any Item exists, because each Item
     * reads their font metrics when it is created.
     */
    init {
        initAccountPaint()
        initContentPaint()
        setVoiceimgCommentBackground()
        initHintPaint()
    }

    /**
     * Setting a background can replace the padding with the drawable's own padding, so the padding
     * read beforehand is applied again.
     */
    private fun setVoiceimgCommentBackground() {
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom
        val paddingStart = paddingStart
        val paddingEnd = paddingEnd
        this.setBackgroundResource(R.mipmap.bg_voiceimg_comment)
        setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom)
    }


    private fun initAccountPaint() {
        accountPaint.textAlign = Paint.Align.LEFT //从左往右绘制
        accountPaint.style = Paint.Style.FILL
        accountPaint.isAntiAlias = true //使用抗锯齿
        accountPaint.textSize = titleSize
        accountPaint.color = titleColor
        if (isAccountBold)
            accountPaint.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initContentPaint() {
        contentPaint.textAlign = Paint.Align.LEFT //从左往右绘制
        contentPaint.style = Paint.Style.FILL
        contentPaint.isAntiAlias = true //使用抗锯齿
        contentPaint.textSize = contentSize
        contentPaint.color = contentColor
    }

    private fun initHintPaint() {
        hintPaint.textAlign = Paint.Align.LEFT //从左往右绘制
        hintPaint.style = Paint.Style.FILL
        hintPaint.isAntiAlias = true //使用抗锯齿
        hintPaint.textSize = contentSize
        hintPaint.color = hintColor
        val fontMetrics = hintPaint.fontMetricsInt
        // This one height is used for the hint row and for the blank row below it.
        hintHeight = fontMetrics.bottom - fontMetrics.top
    }

    fun addAll(comments: MutableList<VICommentModel>?) {
        // A row bound again starts from its new comments, not after the ones it showed before.
        list.clear()
        hint = "没有评论"
        mHeight = 0
        requestLayout()
        comments?.forEach {
            // Each callback adds one row, so the count in the hint grows as senders resolve. With
            // no comments, the hint stays at its empty message.
            FriendLoader().load(it.sender) { friend ->
                list.add(Item(friend.displayName, it.content))
                hint = "全部评论${list.size}条"
                // The height is measured again with the new comment.
                mHeight = 0
                requestLayout()
                invalidate()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val pw = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // The height is computed only while mHeight is 0; addAll resets it for each comment.
        if (mHeight == 0) {
            list.forEach {
                // Each row adds itemSpace plus (textSpace + textHeight) for each line. For
                // example, with itemSpace 10, textSpace 5, textHeight 20 and 2 lines, a row adds
                // 10 + 25 × 2 = 60.
                mHeight += ((itemSpace + (textSpace + it.textHeight) * it.getContents(pw).size).toInt())
            }
            // The hint row, and the row of one hint height that onDraw leaves before the comments.
            mHeight += if (list.isEmpty()) hintHeight else hintHeight * 2
            mHeight += paddingTop + paddingBottom
        }
        // The height is forced EXACTLY to mHeight, whatever the parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        // Comments start two hint heights down; the hint's baseline is at one hint height.
        var y = hintHeight * 2f
        canvas.drawText(hint, 0f, hintHeight.toFloat(), hintPaint)
        list.forEach {
            // Lines are split with the width minus padding, as in onMeasure.
            it.getContents(measuredWidth - paddingLeft - paddingRight).forEachIndexed { index, s ->
                if (index == 0) {
                    // The name is drawn only on a row's first line, and that line's text starts
                    // after the name's measured width.
                    canvas.drawText(it.avatar, 0f, y + it.textHeight / 2, accountPaint)
                    canvas.drawText(s, it.avatarWidth, y + it.textHeight / 2, contentPaint)
                } else {
                    canvas.drawText(s, 0f, y + it.textHeight / 2, contentPaint)
                }
                y += it.textHeight + textSpace
            }
            y += itemSpace
        }
    }


    private inner class Item(a: String, content: String) {
        val avatar: String
        val c: String
        var textHeight: Int = 0
        var avatarWidth: Float = 0f
        /**
         * The split is cached on first use, so the width passed first is used for every later
         * call.
         */
        var contents: List<String>? = null

        init {
            this.avatar = "$a:"
            this.c = content
            val accountMetric = accountPaint.fontMetricsInt
            val contentMetric = contentPaint.fontMetricsInt
            val aHeight = accountMetric.bottom - accountMetric.top
            val cHeight = contentMetric.bottom - contentMetric.top
            // The line height is the taller of the name font and the content font, so both fit on
            // the first line.
            textHeight = if (cHeight > aHeight) cHeight else aHeight
            avatarWidth = accountPaint.measureText(this.avatar)
        }

        fun getContents(width: Int): List<String> {
            if (contents == null) contents = comminuteText(avatar, c, width)
            return contents!!
        }

        /**
         * The first line has the name before it, so its limit is width minus the name's width;
         * later lines use the full width. For example, with a width of 300 and a name of width 60,
         * the first line may be at most 240 wide.
         */
        private fun comminuteText(name: String, content: String, width: Int): MutableList<String> {
            val list = mutableListOf<String>()
            val accountW = accountPaint.measureText(name)
            val contentW = contentPaint.measureText(content)
            val maxW = width - accountW
            // Text narrower than the first line's limit stays as one line.
            if (contentW < maxW) {
                list.add(content)
                return list
            }
            var modifyW = maxW.toInt()
            var text = content
            var last = text.length
            var isRepeat = true
            // The loop ends when the remainder fits its line's width. If last goes below 0, it
            // stops and adds the remainder as it is.
            while (contentPaint.measureText(text) > modifyW) {
                if (last < 0) break
                // last shrinks one character at a time until the prefix is narrower than the
                // limit; the text is then cut there and the rest is measured again.
                if (contentPaint.measureText(text, 0, last) < modifyW) {
                    list.add(text.subSequence(0, last).toString())
                    text = text.subSequence(last, text.length).toString()
                    last = text.length
                    // Only after the first cut does the limit widen to the full width.
                    if (isRepeat) {
                        modifyW = width
                        isRepeat = false
                    }
                } else {
                    last--
                }
            }
            list.add(text)
            return list
        }
    }

}

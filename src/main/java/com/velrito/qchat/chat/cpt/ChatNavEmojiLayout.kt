package com.velrito.qchat.chat.cpt

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.manager.account.emojiManager

/**
 * Emoji panel shown under an input field: a grid of emoji with a delete button and an optional
 * complete button below it. Taps are reported through OnEmojiListener; the input field does the
 * inserting and deleting. Recently used emoji, kept by EmojiManager, come first.
 */
class ChatNavEmojiLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnEmojiListener {
        fun emojiClick(emoji: String)
        fun fallbackClick()
    }

    private val density = resources.displayMetrics.density

    private var listener: OnEmojiListener? = null

    /**
     * The panel height; 0 or less (no keyboard height known yet) falls back to 36% of the screen
     * height, like the photo panel.
     */
    private var emojiHeight = 0

    private val complete: TextView

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)

        val grid = RecyclerView(context)
        grid.layoutManager = GridLayoutManager(context, COLUMNS)
        val adapter = EmojiAdapter()
        adapter.addAll(orderedEmoji())
        grid.adapter = adapter
        addView(grid, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val bar = LinearLayout(context)
        bar.orientation = HORIZONTAL
        bar.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val fallback = createButton("删除")
        fallback.setOnClickListener { listener?.fallbackClick() }
        bar.addView(fallback)
        complete = createButton("完成")
        // Hidden until a complete action is given.
        complete.visibility = View.GONE
        bar.addView(complete)
        addView(bar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setOnEmojiListener(listener: OnEmojiListener) {
        this.listener = listener
    }

    fun setEmojiHeight(height: Int) {
        emojiHeight = height
        requestLayout()
    }

    fun setCompleteClickListener(listener: View.OnClickListener) {
        complete.setOnClickListener(listener)
        complete.visibility = View.VISIBLE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is fixed whatever the parent asks, so measure(0, 0) gives the panel height.
        val height = if (emojiHeight > 0) emojiHeight else (resources.displayMetrics.heightPixels * 0.36).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    private fun createButton(text: String): TextView {
        val button = TextView(context)
        button.text = text
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        button.setTextColor(Color.BLACK)
        val horizontal = (16 * density).toInt()
        val vertical = (10 * density).toInt()
        button.setPadding(horizontal, vertical, horizontal, vertical)
        return button
    }

    /**
     * Recently used emoji first, then the rest of the set in its own order.
     */
    private fun orderedEmoji(): List<String> {
        val recent = emojiManager.getCommonlyEmojiArray() ?: emptyList()
        return (recent + EMOJI).distinct()
    }

    /**
     * Moves the emoji to the front of the recently used list, which keeps one row of entries.
     */
    private fun remember(emoji: String) {
        val recent = ArrayList(emojiManager.getCommonlyEmojiArray() ?: emptyList())
        recent.remove(emoji)
        recent.add(0, emoji)
        emojiManager.setCommonlyEmojiArray(if (recent.size > COLUMNS) recent.subList(0, COLUMNS) else recent)
    }

    private inner class EmojiAdapter : BaseAdapter<String, EmojiAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = TextView(parent.context)
            view.gravity = Gravity.CENTER
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (44 * density).toInt())
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = getItem(position)
        }

        inner class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text) {
            init {
                text.setOnClickListener {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    val emoji = getItem(position)
                    listener?.emojiClick(emoji)
                    remember(emoji)
                }
            }
        }
    }

    companion object {
        private const val COLUMNS = 8

        private val EMOJI = listOf(
            "😀", "😁", "😂", "😃", "😄", "😅", "😆", "😉",
            "😊", "😋", "😎", "😍", "😘", "😗", "😙", "😚",
            "🙂", "🤗", "🤔", "😐", "😑", "😶", "🙄", "😏",
            "😣", "😥", "😮", "🤐", "😯", "😪", "😫", "😴",
            "😌", "😛", "😜", "😝", "😒", "😓", "😔", "😕",
            "🙃", "🤑", "😲", "🙁", "😖", "😞", "😟", "😤",
            "😢", "😭", "😦", "😧", "😨", "😩", "😬", "😰",
            "😱", "😳", "😵", "😡", "😠", "😷", "🤒", "🤕",
            "😇", "🤓", "😈", "👻", "💩", "😺", "😸", "😹",
            "👍", "👎", "👌", "✌", "👏", "🙏", "💪", "👋",
            "❤", "💔", "💯", "🎉", "🌹", "🍺", "🎂", "🎁"
        )
    }
}

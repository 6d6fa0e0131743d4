/*
 * A full-width dialog anchored to the bottom of the screen, for entering a comment that can be
 * prefilled with an @mention, and that switches between the soft keyboard and an emoji panel. The
 * constructor sets up the window and views, then posts the creation of the emoji layout to run
 * later. One animator changes the panel height. Finish sends non-empty text to the listener and
 * closes the dialog. Cancel tells the listener and hides the keyboard. Emoji callbacks either add
 * text or send a delete key to the input.
 */
package com.velrito.qchat.voiceimg.ui.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import com.velrito.qchat.R
import com.velrito.qchat.chat.cpt.ChatNavEmojiLayout
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.manager.account.emojiManager

class VoiceimgCommentInputDialog(private val context: Context,
                                 reply: String,
                                 private val listener: OnCommentListener) : View.OnClickListener, ChatNavEmojiLayout.OnEmojiListener {

    interface OnCommentListener {
        fun onCommentFinish(comment: String)

        fun onCommentCancel()
    }

    private val mDialog = Dialog(context, R.style.style_dialog_transparent)

    private var isEmojiShowing = false             // 是否显示表情

    private lateinit var input: EditText

    private lateinit var panel: LinearLayout
    private lateinit var emoji_layout: ChatNavEmojiLayout
    /**
     * Show and hide share this one animator, and each of them sets its int range again before
     * starting it. The update listener writes every animated value into the panel's layout height.
     */
    private val animExtension = ValueAnimator().setDuration(300)

    init {

        val window = mDialog.window
        window.setGravity(Gravity.BOTTOM)
        // 去除padding
        window.decorView.setPadding(0, 0, 0, 0)

        val layoutParam = mDialog.window.attributes
        layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT
        mDialog.window.attributes = layoutParam

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_voiceimg_comment_input, null)
        mDialog.setContentView(contentView)

        val finish: View = contentView.findViewById(R.id.voiceimg_input_finish)
        val emoji: View = contentView.findViewById(R.id.voiceimg_input_emoji)

        panel = contentView.findViewById(R.id.panel) as LinearLayout
        input = contentView.findViewById(R.id.voiceimg_input) as EditText

        if (!TextUtils.isEmpty(reply)) {
            // For a reply of "Tom" the input holds "@Tom  " and the cursor goes after the two
            // trailing spaces.
            input.setText("@$reply  ")
            input.setSelection(input.text.length)
        }

        finish.setOnClickListener(this)
        emoji.setOnClickListener(this)

        mDialog.setOnCancelListener { listener.onCommentCancel(); input.hideKeyboard() }

        // emoji_layout is only assigned when this posted block runs. showEmoji and hideEmoji both
        // read its measuredHeight.
        window.decorView.post {
            createEmojiLayout()
        }

        animExtension.addUpdateListener { animation ->
            val layoutParams = panel.layoutParams
            layoutParams.height = animation.animatedValue as Int
            panel.requestLayout()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.voiceimg_input_finish -> {
                // Empty text skips onCommentFinish but still dismisses. dismiss does not fire the
                // cancel listener, so onCommentCancel is not called here either.
                if (!TextUtils.isEmpty(input.text)) listener.onCommentFinish(input.text.toString())
                mDialog.dismiss()
            }
            R.id.voiceimg_input_emoji -> {
                if (isEmojiShowing) hideEmoji() else showEmoji()
            }
        }
    }

    fun show() {
        mDialog.show()
        // The keyboard request runs 100 ms after show, through a Handler on the calling thread's
        // looper.
        Handler().postDelayed({ input.showKeyboard() }, 100)
    }

    fun dismiss() {
        mDialog.dismiss()
    }

    /**
     * 显示表情
     */
    private fun showEmoji() {
        input.hideKeyboard()
        isEmojiShowing = true
        // The panel grows from its current height to the emoji layout's measured height.
        animExtension.setIntValues(panel.height, emoji_layout.measuredHeight)
        animExtension.start()
    }

    /**
     * 隐藏表情
     */
    private fun hideEmoji() {
        isEmojiShowing = false
        // Collapsing starts from the emoji layout's height rather than the panel's current height,
        // and it ends at 1 pixel.
        animExtension.setIntValues(emoji_layout.measuredHeight, 1)
        animExtension.start()
    }

    override fun emojiClick(emoji: String) {
        input.append(emoji)
    }


    override fun fallbackClick() {
        /*****删除键位置固定，需要移动光标，使删除键生效 */
        val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, KeyCharacterMap.BUILT_IN_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
        // With the cursor at 0, a delete key would remove nothing, so the cursor first moves to
        // the end. For "ab" the cursor moves to 2, and the delete then removes "b".
        if (input.selectionStart == 0 && input.selectionEnd == 0 && input.text.length > 0)
            input.setSelection(input.text.length)
        input.dispatchKeyEvent(event)
    }


    private fun createEmojiLayout() {
        panel.removeAllViews()
        emoji_layout = ChatNavEmojiLayout(context)
        // The emoji area takes its height from emojiManager.keyboardHeight.
        emoji_layout.setEmojiHeight(emojiManager.keyboardHeight)
        emoji_layout.setOnEmojiListener(this)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.gravity = Gravity.TOP
        panel.addView(emoji_layout, lp)
    }
}

/*
 * Shows one chat message full screen and records when it was viewed. onCreate first resolves the
 * message id and loads the message from the message manager; if either step fails, the activity
 * finishes before any layout is set. initView then applies a mode (urgent, burning or common) and
 * a content type (text, image, video or voice) by toggling visibility of views in one shared
 * layout. The `message` property is the state those steps share. On destroy the message is passed
 * back to the manager with the current time.
 */
package com.velrito.qchat.chat

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.NestedScrollView
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.setWidth
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.util.showTimeAndBasis
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.common.widget.MyVideoView
import com.velrito.qchat.manager.account.messageManager

class ChatDetailMessageActivity : BaseActivity() {
    /**
     * Set only by initData, and only when the id is non-empty.
     */
    private lateinit var messageId: String
    /**
     * Stays uninitialized when initData bails out, which is why onDestroy checks isInitialized.
     */
    private lateinit var message: MessageModel
    private var inActivityTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, so a failed load never inflates or touches views.
        initData(savedInstanceState)
        // initData already finished the activity when the message could not be loaded
        if (isFinishing) return
        setContentView(R.layout.activity_chat_detail_message)
        initView()

        // Tapping the background or the text container closes the screen just as Back does.
        findViewById<ConstraintLayout>(R.id.root).setOnClickListener {
            onBackPressed()
        }
        findViewById<RelativeLayout>(R.id.text_linear_layout).setOnClickListener {
            onBackPressed()
        }
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A saved-state id takes precedence over the intent extra; a null from both is caught by
        // the isEmpty check.
        val tempId = savedInstanceState?.getString(KEY_MESSAGE_ID) ?: intent.getStringExtra(KEY_MESSAGE_ID)
        if (TextUtils.isEmpty(tempId)) {
            QChatToast.getInstance().show(R.string.error_get_message_fail)
            finish()
            return
        }
        messageId = tempId
        // An id the manager no longer knows yields null and the same toast and finish path.
        val temp = messageManager.getMessage(messageId)
        if (temp == null) {
            QChatToast.getInstance().show(R.string.error_get_message_fail)
            finish()
            return
        }
        message = temp
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        inActivityTime = System.currentTimeMillis()
        // Urgent is checked first, so a message that is urgent and has destroy 30 still gets
        // urgent mode; burning mode needs destroy above zero.
        when {
            message.urgent -> setUrgentMode()
            message.destroy > 0 -> setBurningMode()
            else -> setCommonMode()
        }
        // Types other than 0 to 3 match no branch, so the content views keep their layout
        // defaults.
        when (message.type) {
            0 -> setTextType()
            1 -> setImageType()
            2 -> setVideoType()
            3 -> setVoiceType()
        }
        // Measures the text view before layout with these AT_MOST specs; the status-bar padding
        // below is added to whatever top padding the layout already has.
        val lastWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(0x1fffffff), View.MeasureSpec.AT_MOST)
        val lastHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(0x1fffffff), View.MeasureSpec.AT_MOST)
        findViewById<TextView>(R.id.text).measure(lastWidthMeasureSpec, lastHeightMeasureSpec)
        //根据状态栏的高度设置scrollView的顶部内边距
        findViewById<NestedScrollView>(R.id.text_layout).setPadding(findViewById<NestedScrollView>(R.id.text_layout).paddingLeft,
                findViewById<NestedScrollView>(R.id.text_layout).paddingTop + DeviceUtils.getStatusBarHeight(this),
                findViewById<NestedScrollView>(R.id.text_layout).paddingRight,
                findViewById<NestedScrollView>(R.id.text_layout).paddingBottom)
    }

    @SuppressLint("SetTextI18n")
    private fun setUrgentMode() {
        findViewById<ImageView>(R.id.collection).visibility = View.GONE
        findViewById<ImageView>(R.id.share).visibility = View.GONE
        findViewById<ImageView>(R.id.alarm_clock).visibility = View.GONE
        findViewById<TextView>(R.id.mode_hint).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mode_hint).text = this.resources.getString(R.string.chat_detail_message_activity_hint_urgent)
    }

    @SuppressLint("SetTextI18n")
    private fun setBurningMode() {
        findViewById<ImageView>(R.id.collection).visibility = View.GONE
        findViewById<ImageView>(R.id.share).visibility = View.GONE
        findViewById<ImageView>(R.id.alarm_clock).visibility = View.GONE
        findViewById<TextView>(R.id.mode_hint).visibility = View.VISIBLE
        // The hint's format argument is the destroy value rendered by showTimeAndBasis.
        findViewById<TextView>(R.id.mode_hint).text = String.format(this.resources.getString(R.string.chat_detail_message_activity_hint_burning), message.destroy.showTimeAndBasis())
    }

    /**
     * Common mode hides the hint as well as the three action icons.
     */
    private fun setCommonMode() {
        findViewById<ImageView>(R.id.collection).visibility = View.GONE
        findViewById<ImageView>(R.id.share).visibility = View.GONE
        findViewById<ImageView>(R.id.alarm_clock).visibility = View.GONE
        findViewById<TextView>(R.id.mode_hint).visibility = View.GONE
    }

    private fun setTextType() {
        findViewById<NestedScrollView>(R.id.text_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text).text = message.content
        findViewById<AudioPlayerView>(R.id.voice).visibility = View.GONE
        findViewById<ImageView>(R.id.image).visibility = View.GONE
        findViewById<MyVideoView>(R.id.video_layout).visibility = View.GONE
        // lineCount is only meaningful after layout, so the alignment choice is deferred with
        // post.
        findViewById<TextView>(R.id.text).post {
            // One line is centred in the parent; two or more lines are left-aligned and centred
            // vertically.
            if (findViewById<TextView>(R.id.text).lineCount <= 1) {
                (findViewById<TextView>(R.id.text).layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }.also {
                    // Assigning the modified params back makes the view lay out again with the new
                    // rules.
                    findViewById<TextView>(R.id.text).layoutParams = it
                }
            } else {
                (findViewById<TextView>(R.id.text).layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.CENTER_IN_PARENT)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }.also {
                    findViewById<TextView>(R.id.text).layoutParams = it
                }
            }
        }
    }

    private fun setVoiceType() {
        findViewById<NestedScrollView>(R.id.text_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text).text = message.content
        findViewById<AudioPlayerView>(R.id.voice).visibility = View.VISIBLE
        // The player receives the message before playback starts.
        findViewById<AudioPlayerView>(R.id.voice).setMessage(message)
        findViewById<ImageView>(R.id.image).visibility = View.GONE
        findViewById<MyVideoView>(R.id.video_layout).visibility = View.GONE
        findViewById<AudioPlayerView>(R.id.voice).startAudioPlay()
        // Durations above 15 select type 1; for example 20 gives type 1, while 15 or less gives
        // type 2.
        if (message.media.audio!!.duration > 15) {
            findViewById<AudioPlayerView>(R.id.voice).setType(1, message.media.audio!!.duration)
        } else {
            findViewById<AudioPlayerView>(R.id.voice).setType(2, message.media.audio!!.duration)
        }
        (findViewById<TextView>(R.id.text).layoutParams as RelativeLayout.LayoutParams).apply {
            removeRule(RelativeLayout.CENTER_IN_PARENT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }.also {
            findViewById<TextView>(R.id.text).layoutParams = it
        }
        // Posted so text_layout has a measured width; for example 1000 px gives a wrapper 400 px
        // wide.
        findViewById<FrameLayout>(R.id.voice_wrapper).post {
            findViewById<FrameLayout>(R.id.voice_wrapper).setWidth((findViewById<NestedScrollView>(R.id.text_layout).measuredWidth / 2.5).toInt())
        }
    }

    private fun setImageType() {
        findViewById<NestedScrollView>(R.id.text_layout).visibility = View.GONE
        findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
        // Loads the image's cellUri; the !! assumes type 1 messages always carry image media.
        findViewById<ImageView>(R.id.image).loadImage(message.media.image!!.cellUri)
        findViewById<MyVideoView>(R.id.video_layout).visibility = View.GONE
    }

    private fun setVideoType() {
        findViewById<NestedScrollView>(R.id.text_layout).visibility = View.GONE
        findViewById<ImageView>(R.id.image).visibility = View.GONE
        findViewById<MyVideoView>(R.id.video_layout).visibility = View.VISIBLE
        findViewById<MyVideoView>(R.id.video_layout).videoThumb.loadImage(message.media.video!!.cellUri)
        findViewById<MyVideoView>(R.id.video_layout).setVideoData(message)
        // The progress bar's bottom offset is 50 dp converted to pixels for this device.
        findViewById<MyVideoView>(R.id.video_layout).setProgressBarBottom(DeviceUtils.dp2Px(this, 50f))
        findViewById<MyVideoView>(R.id.video_layout).startVideo()
    }

    /**
     * Writing back on destroy covers every exit, including Back and the background tap.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::message.isInitialized) {
            messageManager.update(message, System.currentTimeMillis())
        }
    }

    companion object {
        private const val KEY_MESSAGE_ID = "messageId"

        /**
         * The only way in shown here: it stores the id under KEY_MESSAGE_ID, which initData reads
         * back.
         */
        fun jumpActivity(context: Context, messageId: String) {
            val intent = Intent(context, ChatDetailMessageActivity::class.java).apply {
                putExtra(KEY_MESSAGE_ID, messageId)
            }
            context.startActivity(intent)
        }
    }
}

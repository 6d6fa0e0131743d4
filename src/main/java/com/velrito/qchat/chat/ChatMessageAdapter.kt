/*
 * Renders a chat conversation in a RecyclerView. Each MessageModel is mapped to a view type from
 * its source, its burn and urgent flags and its type code, then inflated into a sender-side or
 * receiver-side layout with a matching holder. Every holder except InfoHolder runs
 * MessageHolder.bind first, which registers a status callback on the message, lets the previous
 * message shape the row's appearance, and fills time, avatar, name and send status. Subclasses
 * then fill their own content. Clicks and long clicks go to the optional OnItemClickListener with
 * the holder's adapter position, while resend, avatar and media-viewer taps are handled here
 * directly.
 */
package com.velrito.qchat.chat

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.account.activity.AccountDetailsActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.MessageRedPacketMedia
import com.velrito.qchat.chat.model.showUIBy
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.walletManager
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread

/**
 * Takes the context used for sizes, colors, drawables and launching the media viewer, plus an
 * optional listener. Each holder captures the listener as it is at construction, so replacing it
 * later only affects holders created afterwards.
 */
class ChatMessageAdapter(
        var context: Context,
        var listener: OnItemClickListener?
) : BaseAdapter<MessageModel, ChatMessageAdapter.MessageHolder>() {
    // MaxSize 82% 屏幕 - 62dp
    private val maxSize = (DeviceUtils.getWidth() * 0.82 - context.dip(62)).toInt()
    /**
     * Sizing worked example: if DeviceUtils.getWidth() returns 1080 on a 3x density screen,
     * maxSize is (885.6 - 186) truncated to 699, minSize is 174 and maxWidth is about 377.5. Image
     * bubbles are capped at maxWidth, and location snapshots use the full maxSize.
     */
    private val minSize = maxSize / 4
    private val maxWidth = maxSize * 0.54
    /**
     * Both colors are resolved once per adapter and reused by BurnHolder for the destroyed and
     * pending burn states.
     */
    private val burnedColor: Int = Color.parseColor("#DBDBDB")
    private val highlightColor: Int = ContextCompat.getColor(context, R.color.yellow)

    /**
     * The hundreds digit marks the side: 1xx for rows whose source is 0 and 2xx for source 1, with
     * the same last digits for each kind. VIEW_TYPE_INFO is shared by both sides.
     */
    companion object {
        private const val VIEW_TYPE_INFO = 11

        private const val VIEW_TYPE_ME_TEXT = 101
        private const val VIEW_TYPE_ME_IMAGE = 102
        private const val VIEW_TYPE_ME_VIDEO = 103
        private const val VIEW_TYPE_ME_AUDIO = 104
        private const val VIEW_TYPE_ME_LOCATION = 105
        private const val VIEW_TYPE_ME_BURN = 106
        private const val VIEW_TYPE_ME_URGENT = 107
        private const val VIEW_TYPE_ME_RTC = 108
        private const val VIEW_TYPE_ME_RED_PACKET = 109
        private const val VIEW_TYPE_ME_URL = 110

        private const val VIEW_TYPE_OTHER_TEXT = 201
        private const val VIEW_TYPE_OTHER_IMAGE = 202
        private const val VIEW_TYPE_OTHER_VIDEO = 203
        private const val VIEW_TYPE_OTHER_AUDIO = 204
        private const val VIEW_TYPE_OTHER_LOCATION = 205
        private const val VIEW_TYPE_OTHER_BURN = 206
        private const val VIEW_TYPE_OTHER_URGENT = 207
        private const val VIEW_TYPE_OTHER_RTC = 208
        private const val VIEW_TYPE_OTHER_RED_PACKET = 209
        private const val VIEW_TYPE_OTHER_URL = 210
    }

    /**
     * Checks run in a fixed order: burn (destroy > 0) beats urgent, which beats the type code. So
     * a source-1 message with destroy 3 and type 1 becomes VIEW_TYPE_OTHER_BURN, not an image row.
     * A type of -1 yields the shared info row only when neither flag is set.
     */
    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        when (message.source) {
            0 -> {
                if (message.destroy > 0)
                    return VIEW_TYPE_ME_BURN
                if (message.urgent)
                    return VIEW_TYPE_ME_URGENT
                when (message.type) {
                    -1 -> return VIEW_TYPE_INFO
                    0 -> return VIEW_TYPE_ME_TEXT
                    1 -> return VIEW_TYPE_ME_IMAGE
                    2 -> return VIEW_TYPE_ME_VIDEO
                    3 -> return VIEW_TYPE_ME_AUDIO
                    4 -> return VIEW_TYPE_ME_LOCATION
                    5 -> return VIEW_TYPE_ME_RTC
                    6 -> return VIEW_TYPE_ME_RED_PACKET
                    7 -> return VIEW_TYPE_ME_URL
                }
            }
            1 -> {
                if (message.destroy > 0)
                    return VIEW_TYPE_OTHER_BURN
                if (message.urgent)
                    return VIEW_TYPE_OTHER_URGENT
                when (message.type) {
                    -1 -> return VIEW_TYPE_INFO
                    0 -> return VIEW_TYPE_OTHER_TEXT
                    1 -> return VIEW_TYPE_OTHER_IMAGE
                    2 -> return VIEW_TYPE_OTHER_VIDEO
                    3 -> return VIEW_TYPE_OTHER_AUDIO
                    4 -> return VIEW_TYPE_OTHER_LOCATION
                    5 -> return VIEW_TYPE_OTHER_RTC
                    6 -> return VIEW_TYPE_OTHER_RED_PACKET
                    7 -> return VIEW_TYPE_OTHER_URL
                }
            }
        }
        // Any source other than 0 or 1, or a type code outside -1..7, falls through to the base
        // implementation. onCreateViewHolder turns any type it does not list into a send-side text
        // row.
        return super.getItemViewType(position)
    }

    /**
     * Each side has its own layout, but both sides share one holder class per kind, so each
     * holder's non-null view lookups must find the same ids in both the send and receive layouts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_INFO -> InfoHolder(inflater.inflate(R.layout.item_chat_msg_info, parent, false))
            VIEW_TYPE_ME_TEXT -> TextHolder(inflater.inflate(R.layout.item_chat_msg_send_text, parent, false))
            // Images and videos share ImageHolder and its layout; the holder checks per message
            // whether type is 2 to choose the video media and show the play overlay.
            VIEW_TYPE_ME_IMAGE, VIEW_TYPE_ME_VIDEO -> ImageHolder(inflater.inflate(R.layout.item_chat_msg_send_image, parent, false))
            VIEW_TYPE_ME_AUDIO -> AudioHolder(inflater.inflate(R.layout.item_chat_msg_send_audio, parent, false))
            VIEW_TYPE_ME_LOCATION -> LocationHolder(inflater.inflate(R.layout.item_chat_msg_send_location, parent, false))
            VIEW_TYPE_ME_BURN -> BurnHolder(inflater.inflate(R.layout.item_chat_msg_send_burn, parent, false))
            VIEW_TYPE_ME_URGENT -> UrgentHolder(inflater.inflate(R.layout.item_chat_msg_send_urgent, parent, false))
            VIEW_TYPE_ME_RTC -> RTCHolder(inflater.inflate(R.layout.item_chat_msg_send_rtc, parent, false))
            VIEW_TYPE_ME_RED_PACKET -> RedPacketHolder(inflater.inflate(R.layout.item_chat_msg_send_red_packet, parent, false))
            VIEW_TYPE_ME_URL -> UrlHolder(inflater.inflate(R.layout.item_chat_msg_send_url, parent, false))
            VIEW_TYPE_OTHER_TEXT -> TextHolder(inflater.inflate(R.layout.item_chat_msg_receive_text, parent, false))
            VIEW_TYPE_OTHER_IMAGE, VIEW_TYPE_OTHER_VIDEO -> ImageHolder(inflater.inflate(R.layout.item_chat_msg_receive_image, parent, false))
            VIEW_TYPE_OTHER_AUDIO -> AudioHolder(inflater.inflate(R.layout.item_chat_msg_receive_audio, parent, false))
            VIEW_TYPE_OTHER_LOCATION -> LocationHolder(inflater.inflate(R.layout.item_chat_msg_receive_location, parent, false))
            VIEW_TYPE_OTHER_BURN -> BurnHolder(inflater.inflate(R.layout.item_chat_msg_receive_burn, parent, false))
            VIEW_TYPE_OTHER_URGENT -> UrgentHolder(inflater.inflate(R.layout.item_chat_msg_receive_urgent, parent, false))
            VIEW_TYPE_OTHER_RTC -> RTCHolder(inflater.inflate(R.layout.item_chat_msg_receive_rtc, parent, false))
            VIEW_TYPE_OTHER_RED_PACKET -> RedPacketHolder(inflater.inflate(R.layout.item_chat_msg_receive_red_packet, parent, false))
            VIEW_TYPE_OTHER_URL -> UrlHolder(inflater.inflate(R.layout.item_chat_msg_receive_url, parent, false))
            else -> TextHolder(inflater.inflate(R.layout.item_chat_msg_send_text, parent, false))
        }
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        // The first row has no predecessor, so previous is null there; holders pass it on to
        // showUIBy.
        val last = if ((position - 1) < 0) null else getItem(position - 1)
        holder.bind(getItem(position), last)
    }

    /**
     * Base holder for every row. The shared views are nullable because a layout may omit any of
     * them, and every use of them is null-checked.
     */
    open inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val spacing: View? = itemView.findViewById(R.id.spacing)
        private val time: TextView? = itemView.findViewById(R.id.time)
        private val avatar: ImageView? = itemView.findViewById(R.id.avatar)
        private val name: TextView? = itemView.findViewById(R.id.name)
        private val status: ImageView? = itemView.findViewById(R.id.status)
        /**
         * Remembers which message this holder currently shows, so a late status callback from a
         * message the holder has since been rebound away from is ignored.
         */
        private var boundMessage: MessageModel? = null

        open fun bind(message: MessageModel, previous: MessageModel?) {
            boundMessage = message
            // Assigning the callback replaces any earlier one on the message, so only the holder
            // that bound it last gets status updates. The update is posted to the UI thread and
            // dropped unless the holder still shows this same instance.
            message.callback.statusChanged = {
                itemView.context.runOnUiThread {
                    if (boundMessage === message)
                        setStatus(message.status)
                }
            }
            // Runs before setTime and setProfile, which read message.appearance, so whatever it
            // derives from the previous message is in place when they run.
            message.showUIBy(previous)
            setTime(message)
            setProfile(message)
            setStatus(message.status)
        }

        init {
            // Only a message with status 0, which setStatus draws as failed, opens the confirm
            // dialog. The resend runs only if sessionManager still returns a session for the
            // message's sessionId; otherwise confirming does nothing.
            status?.setOnClickListener {
                val m = getItem(adapterPosition)
                if (m.status == 0) {
                    it.context.alert("是否重发这条消息") {
                        negativeButton("取消") {}
                        positiveButton("重发") {
                            sessionManager.getSession(m.sessionId)?.let {
                                messageManager.resend(m, it)
                            }
                        }
                    }.show()
                }
            }

            // For rows with source 0, a tap opens the account details screen with a shared element
            // transition. Other non-anonymous rows open the sender's friend page, and anonymous
            // rows do nothing. The view's context is cast to Activity, so the list must live in an
            // Activity.
            avatar?.setOnClickListener {
                val m = getItem(adapterPosition)
                if (m.source == 0) {
                    AccountDetailsActivity.launch(it.context as Activity,
                            Pair(it, "image"))
                } else if (!m.anonymous) {
                    friendManager.getFriend(m.sender).launch(it.context)
                }
            }
        }

        private fun setTime(message: MessageModel) {
            // Spacing and time are hidden with GONE, so a row without a timestamp takes no room
            // for it.
            spacing?.visibility = if (message.appearance.showSpacing) View.VISIBLE else View.GONE
            time?.let {
                if (message.appearance.showTime) {
                    it.text = message.appearance.timestamp
                    it.visibility = View.VISIBLE
                } else
                    it.visibility = View.GONE
            }
        }

        private fun setProfile(message: MessageModel) {
            // Layouts with neither an avatar nor a name skip the friend lookup entirely.
            if (this.avatar == null && this.name == null)
                return
            // The avatar uses INVISIBLE rather than GONE, so rows keep the same horizontal offset
            // even when the avatar is hidden, while the name collapses.
            this.avatar?.visibility = if (message.appearance.showAvatar) View.VISIBLE else View.INVISIBLE
            this.name?.visibility = if (message.appearance.showName) View.VISIBLE else View.GONE
            // The friend is loaded only if something will show it. For anonymous senders the
            // friend is still loaded, but a fixed avatar and label replace its picture and display
            // name.
            if (message.appearance.showAvatar || message.appearance.showName)
                FriendLoader().load(message.sender) {
                    if (message.anonymous) {
                        this.avatar?.setImageResource(R.mipmap.ic_anonymous_avatar)
                    } else {
                        this.avatar?.loadForAvatar(it.avatar)
                    }
                    name?.text = if (message.anonymous) "匿名" else it.displayName
                }
        }

        /**
         * Status 0 shows the failed icon, 1 starts a sending frame animation, and any other value
         * hides the view. Visibility is set in every branch, so a recycled row never keeps a
         * previous message's state.
         */
        fun setStatus(msgStatus: Int) {
            status?.let {
                when (msgStatus) {
                    0 -> {
                        val d = ContextCompat.getDrawable(it.context, R.drawable.svg_msg_status_failed)
                        it.visibility = View.VISIBLE
                        it.setImageDrawable(d)
                    }
                    1 -> {
                        // The resource is cast to AnimationDrawable, so it must stay a frame
                        // animation. It is started explicitly because setting it on the view does
                        // not run it.
                        val d = ContextCompat.getDrawable(it.context, R.drawable.frame_anim_msg_status_sending)
                                as AnimationDrawable
                        it.visibility = View.VISIBLE
                        it.setImageDrawable(d)
                        d.start()
                    }
                    else -> it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Info rows only show the content text. Their bind does not call super, so no status callback,
     * time, profile or status is set for them.
     */
    inner class InfoHolder(itemView: View) : MessageHolder(itemView) {
        private val content: TextView = itemView.findViewById(R.id.content)

        override fun bind(message: MessageModel, previous: MessageModel?) {
            content.text = message.content
        }
    }

    /**
     * Clicks and long clicks on the bubble text go to the listener with the current adapter
     * position, and the long-click result comes from the listener.
     */
    inner class TextHolder(itemView: View) : MessageHolder(itemView) {
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            listener?.let {
                text.setOnClickListener { _ -> it.onClick(text, adapterPosition) }
                text.setOnLongClickListener { _ -> it.onLongClick(text, adapterPosition) }
            }
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            text.text = message.content
        }
    }

    inner class ImageHolder(itemView: View) : MessageHolder(itemView) {
        internal val image: ImageView = itemView.findViewById(R.id.image)
        internal val play: ImageView = itemView.findViewById(R.id.play)

        init {
            // adapterPosition is -1 while the holder has no position, such as during removal, so
            // the tap is ignored then. Videos pass the play overlay as a second shared element,
            // while images pass only the picture. The viewer receives sessionId and sendTime, not
            // the position.
            image.setOnClickListener {
                if (adapterPosition == -1)
                    return@setOnClickListener
                val m = getItem(adapterPosition)
                if (m.type == 2) {
                    ChatCheckImageAndVideoActivity.jumpActivity(context as Activity,
                            m.sessionId, m.sendTime,
                            Pair(image, "image_view"),
                            Pair(play, "player"))
                } else
                    ChatCheckImageAndVideoActivity.jumpActivity(context as Activity,
                            m.sessionId, m.sendTime,
                            Pair(image, "image_view"))
            }
            // The long click is always consumed, even with no listener, so a long press never also
            // triggers the tap handler.
            image.setOnLongClickListener {
                listener?.onLongClick(image, adapterPosition)
                true
            }
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // Worked example with maxWidth 377: a 1080x1920 image gets width 377 and height
            // 377*1920/1080 = 670 in integer math. A 0x0 size becomes minSize by minSize, a 174
            // square. Width is capped but never enlarged.
            val lp = image.layoutParams
            var w = if (message.type == 2) message.media.video.width else message.media.image.width
            val h = if (message.type == 2) message.media.video.height else message.media.image.height
            if (w == 0)
                w = minSize
            val i = if (h == 0) minSize else h
            lp.width = Math.min(maxWidth.toInt(), w)
            lp.height = lp.width * i / w
            if (message.type == 2)
                image.loadImage(message.media.video.cellUri)
            else
                image.loadImage(message.media.image.cellUri)

            play.visibility = if (message.type == 2) View.VISIBLE else View.GONE
        }
    }

    inner class AudioHolder(itemView: View) : MessageHolder(itemView) {
        private val container: ConstraintLayout = itemView.findViewById(R.id.container)
        private val text: TextView = itemView.findViewById(R.id.text)
        private val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        private val audioDot: View? = itemView.findViewById(R.id.audio_dot)

        /**
         * The player's own click handling is disabled, so playback is driven only by the container
         * tap. That tap hides the unplayed dot, notifies the listener, then toggles playback. With
         * no listener, no click handler is set at all.
         */
        init {
            audioPlay.setEnabledClick(false)
            listener?.let {
                container.setOnClickListener { v ->
                    audioDot?.setVisibility(View.GONE)
                    it.onClick(v, adapterPosition)
                    audioPlay.startOrStopAudioPlay()
                }
                container.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // The caption is shown only when content is non-empty and hidden otherwise, so a
            // recycled row drops an old caption.
            if (message.content.isNullOrEmpty())
                text.visibility = View.GONE
            else {
                text.text = message.content
                text.visibility = View.VISIBLE
            }
            audioPlay.setMessage(message)
            // Durations above 15 select player type 1 and the rest type 2, so 16 gives type 1 and
            // exactly 15 gives type 2.
            if (message.media.audio.duration > 15)
                audioPlay.setType(1, message.media.audio.duration)
            else
                audioPlay.setType(2, message.media.audio.duration)
            // The dot shows only while the message is not played. The tap handler hides it at
            // once, before the row is rebound.
            audioDot?.let { it.setVisibility(if (message.isPlayed()) View.GONE else View.VISIBLE) }
        }
    }

    inner class LocationHolder(itemView: View) : MessageHolder(itemView) {
        private val container: View = itemView.findViewById(R.id.container)
        private val text: TextView = itemView.findViewById(R.id.text)
        private val image: ImageView = itemView.findViewById(R.id.image)

        init {
            listener?.let {
                container.setOnClickListener { v -> it.onClick(v, adapterPosition) }
                container.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            text.text = message.content
            // Worked example: with maxSize 699 and a stored 400x300 snapshot, the image is 699
            // wide and 699*300/400 = 524 tall.
            val lp = image.layoutParams
            lp.width = maxSize
            // The location snapshot is always maxSize wide, with height scaled by the stored
            // aspect ratio. A stored width of 0 falls back to a height of minSize.
            lp.height = if (message.media.location.width == 0) minSize
                    else lp.width * message.media.location.height / message.media.location.width
            image.loadImage(message.media.location.cellUri)
        }
    }

    inner class BurnHolder(itemView: View) : MessageHolder(itemView) {
        private val text: TextView = itemView.findViewById(R.id.text)
        private val burn: ImageView = itemView.findViewById(R.id.burn)

        init {
            listener?.let {
                text.setOnClickListener { v -> it.onClick(v, adapterPosition) }
                text.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            // A destroyed burn message replaces its text with a burned notice, worded differently
            // for the sender. The not-destroyed branch puts back the layout's tap-to-view notice.
            // Color, background and tint are set in both branches too, so recycled views do not
            // carry over the other state.
            if (message.isDestroyed()) {
                text.text = if (message.source == 0) "已查阅，消息已焚毁" else "消息已焚毁"
                text.setTextColor(burnedColor)
                // Drawables come from the adapter's context through the framework's
                // Context.getDrawable. That method, like imageTintList below, needs API 21 or
                // later.
                text.background = context.getDrawable(R.drawable.shape_chat_msg_burned_bg)
                burn.imageTintList = ColorStateList.valueOf(burnedColor)
            } else {
                text.text = "阅后即焚消息，点击查看"
                text.setTextColor(Color.BLACK)
                text.background = context.getDrawable(R.drawable.shape_chat_msg_burn_bg)
                burn.imageTintList = ColorStateList.valueOf(highlightColor)
            }
        }
    }

    /**
     * Urgent rows only add click forwarding on the text. Their bind is the inherited one, which
     * fills time, profile and status.
     */
    inner class UrgentHolder(itemView: View) : MessageHolder(itemView) {
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            listener?.let {
                text.setOnClickListener { v -> it.onClick(v, adapterPosition) }
                text.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }
    }

    inner class RTCHolder(itemView: View) : MessageHolder(itemView) {
        private val container: ViewGroup = itemView.findViewById(R.id.container)
        private val type: ImageView = itemView.findViewById(R.id.type)
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            listener?.let {
                container.setOnClickListener { v -> it.onClick(v, adapterPosition) }
                container.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }

        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            text.text = message.content
            // A describe1 equal to "0" picks the audio icon; any other value, including null or
            // empty, picks the video icon.
            if (message.describe1 == "0") {
                type.setImageResource(R.drawable.svg_msg_rtc_audio)
            } else {
                type.setImageResource(R.drawable.svg_msg_rtc_video)
            }
        }
    }

    inner class RedPacketHolder(itemView: View) : MessageHolder(itemView) {
        private val container: View = itemView.findViewById(R.id.container)
        private val redPacketBg: View = itemView.findViewById(R.id.red_packet_bg)
        private val redPacketIc: ImageView = itemView.findViewById(R.id.red_packet_ic)
        private val redPacketText: TextView = itemView.findViewById(R.id.red_packet_text)
        private val redPacketState: TextView = itemView.findViewById(R.id.red_packet_state)

        init {
            listener?.let {
                container.setOnClickListener { v -> it.onClick(v, adapterPosition) }
                container.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }

        /**
         * Branch order matters: when MessageRedPacketMedia.receiveFinished is true, the finished
         * state wins regardless of describe4 or expiry. With describe4 null or empty, the packet
         * is shown unopened and checked for expiry by sendTime. Any other describe4 shows the
         * opened, claimed state. Every branch sets tint, icon, text and state visibility, so
         * recycled rows keep nothing from a prior message.
         */
        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            when {
                MessageRedPacketMedia.receiveFinished(message) -> {
                    redPacketBg.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFB4AA"))
                    redPacketIc.setImageResource(R.mipmap.ic_chat_msg_red_packet_opened)
                    redPacketText.text = message.content
                    redPacketState.visibility = View.VISIBLE
                    redPacketState.text = "红包已领完"
                }

                message.describe4.isNullOrEmpty() -> {
                    // Expiry only changes the tint and text; the unopened icon and hidden state
                    // label stay the same.
                    if (walletManager.isRedPacketExpired(message.sendTime)) {
                        redPacketBg.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFB4AA"))
                        redPacketText.text = "红包已过期"
                    } else {
                        redPacketBg.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF6B58"))
                        redPacketText.text = message.content
                    }
                    redPacketIc.setImageResource(R.mipmap.ic_chat_msg_red_packet)
                    redPacketState.visibility = View.GONE
                }

                else -> {
                    redPacketBg.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFB4AA"))
                    redPacketIc.setImageResource(R.mipmap.ic_chat_msg_red_packet_opened)
                    redPacketText.text = message.content
                    redPacketState.visibility = View.VISIBLE
                    redPacketState.text = "红包已领取"
                }
            }
        }
    }

    inner class UrlHolder(itemView: View) : MessageHolder(itemView) {
        private val container: View = itemView.findViewById(R.id.container)
        private val link: TextView = itemView.findViewById(R.id.link)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            listener?.let {
                container.setOnClickListener { v -> it.onClick(v, adapterPosition) }
                container.setOnLongClickListener { v -> it.onLongClick(v, adapterPosition) }
            }
        }

        /**
         * content feeds the link line and url the thumbnail loaded by loadForGrid, while describe1
         * and describe2 supply the title and description text.
         */
        override fun bind(message: MessageModel, previous: MessageModel?) {
            super.bind(message, previous)
            link.text = message.content
            icon.loadForGrid(message.url)
            title.text = message.describe1
            text.text = message.describe2
        }
    }
}

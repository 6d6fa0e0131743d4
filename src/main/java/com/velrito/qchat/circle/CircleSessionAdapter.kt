/*
 * Rows are typed by item class: CircleModel items get the inflated session layout, and anything
 * else gets a centred prompt built in code that opens CircleCreateActivity. Each SessionHolder
 * wires its listeners once in init and looks up the circle when a tap happens. bind fills the row
 * from the circle, its session in sessionManager and its lastMoment. Media views are shown or
 * hidden on every bind because holders are reused across circles, and the image index passed to
 * sharing depends on whether that bind left the video view visible.
 */
package com.velrito.qchat.circle

import android.content.Intent
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.setOnPressStateChangeListener
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.common.toMomentTime
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.voice.ui.VoiceReplyDialog

/**
 * The circle list: one row per CircleModel with its chat session (unread count, last message) and
 * its newest moment (text, images, video). A lone placeholder item (any non-circle item) shows a
 * prompt to create a circle.
 *
 * Holding a row's microphone calls toggleRecorder with 1, releasing it with 2; a short tap opens
 * the voice reply dialog for the circle. Tapping a moment's video or image calls sharing with the
 * moment and the media index, the video counting as index 0 when shown.
 */
class CircleSessionAdapter(
    private val toggleRecorder: (View, CircleModel, Int) -> Unit,
    private val sharing: (View, CircleMomentModel, Int) -> Unit
) : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is CircleModel) TYPE_SESSION else TYPE_EMPTY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_SESSION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_session, parent, false)
            return SessionHolder(view)
        }
        // The prompt view is built in code; its 48dp top and bottom padding comes to 144px at a
        // density of 3.
        val density = parent.resources.displayMetrics.density
        val text = TextView(parent.context)
        text.text = "还没有圈子，点击创建一个"
        text.gravity = Gravity.CENTER
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        text.setTextColor(Color.GRAY)
        val padding = (48 * density).toInt()
        text.setPadding(0, padding, 0, padding)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.setOnClickListener {
            it.context.startActivity(Intent(it.context, CircleCreateActivity::class.java))
        }
        return EmptyHolder(text)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // A prompt holder has nothing to bind, and getItemViewType gives every circle item a
        // SessionHolder, so both checks only guard the casts.
        if (holder is SessionHolder && item is CircleModel) {
            holder.bind(item)
        }
    }

    class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class SessionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val content: TextView = itemView.findViewById(R.id.content)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val unread: TextView = itemView.findViewById(R.id.unread)
        private val micro: View = itemView.findViewById(R.id.micro)
        val momentVideo: View = itemView.findViewById(R.id.moment_video)
        private val videoCover: ImageView = itemView.findViewById(R.id.video_cover)
        val momentImages: NineGridLayout = itemView.findViewById(R.id.moment_images)

        /**
         * Listeners are set once while the holder is reused for other circles, so the circle is
         * read at tap time. NO_POSITION (a row being removed) or a non-circle item returns null,
         * and the tap is then ignored.
         */
        private fun currentCircle(): CircleModel? {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return null
            return getItem(position) as? CircleModel
        }

        init {
            itemView.setOnClickListener {
                currentCircle()?.let { circle ->
                    ChatActivity.launch(it.context, circle.id, 1)
                }
            }
            avatar.setOnClickListener {
                currentCircle()?.let { circle ->
                    CircleDetailsActivity.launch(circle.id, it.context)
                }
            }
            // A text tap opens the moment when the row shows one, matching what bind put in
            // content; otherwise it opens the same circle chat as a row tap.
            content.setOnClickListener {
                val circle = currentCircle() ?: return@setOnClickListener
                val moment = circle.lastMoment
                if (moment != null) {
                    MomentDetailActivity.launch(it.context, moment.id)
                } else {
                    ChatActivity.launch(it.context, circle.id, 1)
                }
            }
            momentVideo.setOnClickListener {
                val moment = currentCircle()?.lastMoment ?: return@setOnClickListener
                sharing(momentVideo, moment, 0)
            }
            momentImages.clickingImage { view, index ->
                val moment = currentCircle()?.lastMoment ?: return@clickingImage
                // Image indexes are shifted past the video. With a video shown, the second image
                // (index 1) is reported as 2; without one, it is reported as 1. The check reads
                // the visibility that bind last set for this row.
                sharing(view, moment, if (momentVideo.visibility == View.VISIBLE) index + 1 else index)
            }
            micro.setOnPressStateChangeListener { state ->
                val circle = currentCircle() ?: return@setOnPressStateChangeListener
                // State 0 is a short tap; 1 and 2 are press and release, passed on to
                // toggleRecorder unchanged.
                when (state) {
                    0 -> VoiceReplyDialog.newInstance(circle.avatar, circle.name, VoiceReplyDialog.TYPE_SEND_CIRCLE, circle.id)
                        .show((context as FragmentActivity).supportFragmentManager, "microphone")
                    1 -> toggleRecorder(this, circle, 1)
                    2 -> toggleRecorder(this, circle, 2)
                }
            }
        }

        fun bind(circle: CircleModel) {
            avatar.loadForAvatar(circle.avatar)
            name.text = circle.name

            // A circle without a session reads as 0 unread, and with no moment its row then has
            // empty text and time.
            val session = sessionManager.getSession(circle.id)
            val unreadCount = session?.unread ?: 0
            if (unreadCount > 0) {
                unread.visibility = View.VISIBLE
                // Counts above 99 are capped, so 150 shows as 99+.
                unread.text = if (unreadCount > 99) "99+" else unreadCount.toString()
            } else {
                unread.visibility = View.GONE
            }

            val moment = circle.lastMoment
            if (moment != null) {
                // The newest moment fills the row; its text, or a tag for media-only moments.
                content.text = when {
                    // Text wins over the media tags, and video wins over images, which win over
                    // audio, so a moment with text and images shows only its text.
                    moment.text.isNotEmpty() -> moment.text
                    !moment.videos.isNullOrEmpty() -> "[视频]"
                    !moment.images.isNullOrEmpty() -> "[图片]"
                    !moment.audios.isNullOrEmpty() -> "[语音]"
                    else -> ""
                }
                time.text = moment.createdTime.toMomentTime()

                // Only the first video is shown. Each visibility is set in both branches because a
                // reused holder still carries the previous circle's media.
                val video = moment.videos?.firstOrNull()
                if (video != null) {
                    momentVideo.visibility = View.VISIBLE
                    videoCover.loadImage(video.image)
                } else {
                    momentVideo.visibility = View.GONE
                }
                val images = moment.images
                if (!images.isNullOrEmpty()) {
                    momentImages.visibility = View.VISIBLE
                    momentImages.setImageData(images)
                } else {
                    momentImages.visibility = View.GONE
                }
            } else {
                // Without a moment the row reads like a chat row.
                content.text = session?.let { preview(it) } ?: ""
                time.text = session?.lastMessage?.sendTime?.toMessageTime() ?: ""
                // Both media views are hidden here, since an earlier bind may have shown them.
                momentVideo.visibility = View.GONE
                momentImages.visibility = View.GONE
            }
        }
    }

    /**
     * A draft wins over the last message; an audio message shows its recognised text when it has
     * one.
     */
    private fun preview(session: SessionModel): String {
        // A non-empty draft is shown before any message, prefixed with a draft tag.
        if (session.lastInput.isNotEmpty()) {
            return "[草稿] ${session.lastInput}"
        }
        val message = session.lastMessage ?: return ""
        // A type 3 message with content uses that text; with empty content it falls through to the
        // generic display text.
        if (message.type == 3 && !message.content.isNullOrEmpty()) {
            return message.content ?: ""
        }
        return message.appearance.displayContent ?: ""
    }

    companion object {
        private const val TYPE_SESSION = 0
        private const val TYPE_EMPTY = 1
    }
}

package com.velrito.qchat.friend

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.setOnPressStateChangeListener
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.voice.ui.VoiceReplyDialog

/**
 * The friend list: one row per friend with its chat session (last message or draft, time, unread
 * count). The placeholder friend whose id is FriendFragment.INVITE_PLACEHOLDER_ID is shown as an
 * invite entry that calls invite.
 *
 * Rows are swipeable (SwipeItemTouchListener): the sliding part has id item and the revealed
 * button id delete, which calls clearing with the friend's session. Holding the microphone calls
 * toggleRecorder with 1, releasing it with 2; a short tap opens the voice reply dialog.
 */
class FriendSessionAdapter(
    private val invite: () -> Unit,
    private val toggleRecorder: (View, FriendModel, Int) -> Unit,
    private val clearing: (SessionModel) -> Unit
) : BaseAdapter<FriendModel, FriendSessionAdapter.ViewHolder>() {

    /**
     * Press events of a row's microphone, by row position; isPress is true while it is held.
     */
    interface MicroClickListener {
        fun onMicroClick(position: Int, view: View?)
        fun onMicroLongClick(position: Int, view: View?, isPress: Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend_session, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    private fun isInvite(friend: FriendModel) = friend.id == FriendFragment.INVITE_PLACEHOLDER_ID

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val item: View = itemView.findViewById(R.id.item)
        private val delete: View = itemView.findViewById(R.id.delete)
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val content: TextView = itemView.findViewById(R.id.content)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val unread: TextView = itemView.findViewById(R.id.unread)
        private val micro: View = itemView.findViewById(R.id.micro)

        private fun currentFriend(): FriendModel? {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return null
            return getItem(position)
        }

        init {
            item.setOnClickListener {
                val friend = currentFriend() ?: return@setOnClickListener
                when {
                    isInvite(friend) -> invite()
                    // An invited friend who has not accepted yet has no chat; show the invite.
                    friend.type == 2 -> friend.launch(it.context)
                    else -> ChatActivity.launch(it.context, friend.id, sessionManager.getSession(friend.id)?.type ?: 0)
                }
            }
            avatar.setOnClickListener {
                val friend = currentFriend() ?: return@setOnClickListener
                if (isInvite(friend)) {
                    invite()
                } else {
                    friend.launch(it.context, it)
                }
            }
            delete.setOnClickListener {
                val friend = currentFriend() ?: return@setOnClickListener
                if (!isInvite(friend)) {
                    clearing(sessionManager.getSession(friend.id) ?: sessionManager.createSession(friend.id, 0))
                }
            }
            micro.setOnPressStateChangeListener { state ->
                val friend = currentFriend() ?: return@setOnPressStateChangeListener
                when (state) {
                    0 -> VoiceReplyDialog.newInstance(friend.avatar, friend.displayName, VoiceReplyDialog.TYPE_SEND_CHAT, friend.id)
                        .show((context as FragmentActivity).supportFragmentManager, "microphone")
                    1 -> toggleRecorder(this, friend, 1)
                    2 -> toggleRecorder(this, friend, 2)
                }
            }
        }

        fun bind(friend: FriendModel) {
            // A recycled row may still be swiped open.
            item.translationX = 0f

            if (isInvite(friend)) {
                avatar.setImageResource(R.mipmap.ic_invite_default_avatar)
                name.text = friend.id
                content.visibility = View.GONE
                time.visibility = View.GONE
                unread.visibility = View.GONE
                micro.visibility = View.GONE
                return
            }

            avatar.loadForAvatar(friend.avatar)
            name.text = friend.displayName
            content.visibility = View.VISIBLE
            time.visibility = View.VISIBLE
            micro.visibility = View.VISIBLE

            val session = sessionManager.getSession(friend.id)
            content.text = session?.let { preview(it) } ?: ""
            time.text = session?.lastMessage?.sendTime?.toMessageTime() ?: ""
            val unreadCount = session?.unread ?: 0
            if (unreadCount > 0) {
                unread.visibility = View.VISIBLE
                unread.text = if (unreadCount > 99) "99+" else unreadCount.toString()
            } else {
                unread.visibility = View.GONE
            }
        }
    }

    /**
     * A draft wins over the last message; an audio message shows its recognised text when it has
     * one.
     */
    private fun preview(session: SessionModel): String {
        if (session.lastInput.isNotEmpty()) {
            return "[草稿] ${session.lastInput}"
        }
        val message = session.lastMessage ?: return ""
        if (message.type == 3 && !message.content.isNullOrEmpty()) {
            return message.content ?: ""
        }
        return message.appearance.displayContent ?: ""
    }
}

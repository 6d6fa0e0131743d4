/*
 * Binds searched messages into rows showing avatar, sender name, send time and content, with the
 * current keywords passed to textRender. The activity sets the keywords before each query, and
 * they apply to every later bind. Tapping a row opens ChatActivity at that message's session,
 * session type and send time.
 */
package com.velrito.qchat.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.textRender
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.friend.FriendLoader

class ChatHistoryAdapter : BaseAdapter<MessageModel, ChatHistoryAdapter.ViewHolder>() {

    /**
     * Empty until setKeywords is called, so rows bound earlier pass an empty keyword to
     * textRender.
     */
    private var keywords: String = ""

    fun setKeywords(keywords: String) {
        this.keywords = keywords
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHistoryAdapter.ViewHolder {
        // One layout is used for every row, whatever the viewType.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_history_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatHistoryAdapter.ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById<ImageView>(R.id.avatar)
        val name: TextView = itemView.findViewById<TextView>(R.id.name)
        val content: TextView = itemView.findViewById<TextView>(R.id.content)
        val time: TextView = itemView.findViewById<TextView>(R.id.time)

        init {
            itemView.setOnClickListener {
                // adapterPosition is read when the click happens, so the tap maps to the item the
                // row currently shows.
                val item = getItem(adapterPosition)
                ChatActivity.launch(it.context, item.sessionId, item.sessionType, item.sendTime)
            }
        }

        fun bind(message: MessageModel) {
            // Name and avatar are set in the loader's callback. Anonymous messages always get the
            // fixed avatar and the "匿名" label, whatever the sender data holds.
            FriendLoader().load(message.sender) {
                if (message.anonymous) {
                    avatar.setImageResource(R.mipmap.ic_anonymous_avatar)
                } else {
                    avatar.loadForAvatar(it.avatar)
                }
                name.text = if (!message.anonymous) it.displayName else "匿名"
            }
            time.text = message.sendTime.toMessageTime()
            // Content must be non-null here, or the !! throws.
            content.textRender(keywords, message.content!!)
        }
    }
}

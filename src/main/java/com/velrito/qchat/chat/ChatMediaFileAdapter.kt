/*
 * Fills a list of image and video messages, one row per message, showing the sender (or an
 * anonymous label), a thumbnail with a play icon for videos, a file name, the send time and an
 * optional month header. Each row's file name comes from the last path segment of the media URI
 * and is highlighted against searchText. The month header appears only when a row's month differs
 * from the previous item's, so headers group correctly only when items are ordered by sendTime.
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
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.textRender
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.common.util.getDataFormatYYMM
import com.velrito.qchat.manager.account.friendManager

class ChatMediaFileAdapter : BaseAdapter<MessageModel, ChatMediaFileAdapter.ViewHolder>() {
    /**
     * This is read only inside bind, so a new value shows only on rows that are bound again
     * afterwards.
     */
    var searchText = ""

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_media_file, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image = itemView.findViewById<ImageView>(R.id.image)
        private val play = itemView.findViewById<ImageView>(R.id.play)
        private val userName = itemView.findViewById<TextView>(R.id.user_name)
        private val fileName = itemView.findViewById<TextView>(R.id.file_name)
        private val time = itemView.findViewById<TextView>(R.id.time)
        private val headerTime = itemView.findViewById<TextView>(R.id.header_time)

        fun bind(message: MessageModel, position: Int) {
            val friend = friendManager.getFriend(message.sender)
            if (!message.anonymous) {
                userName.text = friend.displayName
            } else {
                userName.text = "匿名"
            }
            // type 2 is a video message, type 1 an image message
            val url = if (message.type == 2) {
                play.visibility = View.VISIBLE
                message.media.video.cellUri
            } else if (message.type == 1) {
                play.visibility = View.GONE
                message.media.image.cellUri
            } else {
                play.visibility = View.GONE
                null
            }

            if (url != null) {
                image.loadImage(url)

                // The file name is the text after the last slash, so "a/b/pic.jpg" gives
                // "pic.jpg"; with no slash, lastIndexOf returns -1 and the whole URI is kept.
                val name = url.substring(url.lastIndexOf('/') + 1)
                fileName.textRender(searchText, name)
            }

            time.text = message.sendTime.toMessageTime()

            val date = message.sendTime.getDataFormatYYMM()
            // Visibility is set in every branch because rows are recycled. Row 0 always gets a
            // header; for later rows, the formatted month strings are compared, so two items in
            // the same month leave the second row without a header.
            if (position == 0) {
                headerTime.visibility = View.VISIBLE
                headerTime.text = date
            } else {
                val lastTimeInLong = getItem(position - 1).sendTime
                val lastTime = lastTimeInLong.getDataFormatYYMM()
                if (date != lastTime) {
                    headerTime.visibility = View.VISIBLE
                    headerTime.text = date
                } else {
                    headerTime.visibility = View.GONE
                }
            }
        }
    }
}

/*
 * Adapter for the media history grid, which holds String month headers and MessageModel cells in
 * one list. getItemViewType maps Strings to type 0 and everything else to type 1,
 * onCreateViewHolder inflates the matching layout, and binding fills in only when both the holder
 * and the item have the expected types. A tap on a cell opens ChatCheckImageAndVideoActivity with
 * the picture shared as "image_view", the key the activity later sends back with the cell's
 * position.
 */
package com.velrito.qchat.chat

import android.app.Activity
import android.support.v4.util.Pair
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

class ChatHistoryForImageAndVideoAdapter : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // Any item that is not a String is treated as a media cell.
        return if (item is String) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_history_for_and_video_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_history_for_and_video_image_or_video, parent, false)
            ImageOrVideoViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // If the holder and item types don't match, the holder is left unbound.
        if (holder is HeaderViewHolder && item is String) {
            holder.bind(item)
        } else if (holder is ImageOrVideoViewHolder && item is MessageModel) {
            holder.bind(item)
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val time: TextView = itemView.findViewById(R.id.time)

        fun bind(item: String) {
            time.text = item
        }
    }

    /**
     * It is inner so the click handler can call the adapter's getItem.
     */
    inner class ImageOrVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.image)
        val play: ImageView = itemView.findViewById(R.id.play)

        init {
            image.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is detached or its item is being
                // removed, so those taps are ignored.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                val item = getItem(position)
                val message = item as MessageModel
                // Videos share the play icon as "player" as well, so the viewer can animate both
                // views.
                if (message.type == 2) {
                    ChatCheckImageAndVideoActivity.jumpActivity(image.context as Activity, message.sessionId, message.sendTime,
                            Pair(image, "image_view"), Pair(play, "player"))
                } else {
                    ChatCheckImageAndVideoActivity.jumpActivity(image.context as Activity, message.sessionId, message.sendTime,
                            Pair(image, "image_view"))
                }
            }
        }

        fun bind(message: MessageModel) {
            // Type 1 hides the play overlay and type 2 shows it. Each loads its own cell-sized
            // URI.
            if (message.type == 1) {
                play.visibility = View.GONE
                image.loadImage(message.media.image.cellUri)
            } else if (message.type == 2) {
                play.visibility = View.VISIBLE
                image.loadImage(message.media.video.cellUri)
            }
        }
    }
}

/*
 * Lists friends and circles in one RecyclerView for choosing a forward target, with section
 * headers. Items are untyped, and bind checks each item's runtime type to pick its label and
 * fields. A header appears on the first row and where a CircleModel directly follows a
 * FriendModel, so the list is expected to hold friends before circles. Clicks report only the row
 * position to the callback given to the constructor.
 */
package com.velrito.qchat.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.friend.FriendModel

/**
 * Items are typed Any, so any mix of CircleModel and FriendModel can be supplied.
 */
class ChatForwardAdapter(val itemClickListener: (position: Int) -> Unit) : BaseAdapter<Any, ChatForwardAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_forward, parent, false)
        return ViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val header: TextView = itemView.findViewById(R.id.header)
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                // Reports the holder's position when clicked, not the position it was bound with.
                itemClickListener(adapterPosition)
            }
        }

        fun bind(any: Any, position: Int) {
            // The first row always gets a header, labelled by its own type.
            if (position == 0) {
                header.visibility = View.VISIBLE
                header.text = if (any is CircleModel) "圈子" else "好友"
            } else {
                // For example, in [friend, friend, circle] row 0 shows "好友", row 1 shows no header
                // and row 2 shows "圈子".
                if (getItem(position - 1) is FriendModel && any is CircleModel) {
                    header.visibility = View.VISIBLE
                    header.text = "圈子"
                } else {
                    // Set explicitly because a recycled view may still show a header from an
                    // earlier row.
                    header.visibility = View.GONE
                }
            }
            if (any is CircleModel) {
                name.text = any.name
                avatar.loadForAvatar(any.avatar)
            } else if (any is FriendModel) {
                name.text = any.displayName
                avatar.loadForAvatar(any.avatar)
            }
        }
    }
}

/*
 * A RecyclerView adapter for a circle's member grid. Its items are user ids plus the sentinel
 * strings "+" and "-", which stand for add and remove buttons. bind shows an icon button for a
 * sentinel and, for a real id, fills in the name and avatar through a FriendLoader callback.
 * Tapping a sentinel button reports which one through changing. Tapping an avatar opens that
 * member's friend entry through launch.
 */
package com.velrito.qchat.circle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.friendManager

/**
 * changing gets true when the "+" row is tapped and false for the "-" row.
 */
class CircleMemberAdapter(val changing: (Boolean) -> Unit) :
    BaseAdapter<String, CircleMemberAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_list_circle_member, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar = itemView.findViewById<RoundedImageView>(R.id.avatar)
        val name = itemView.findViewById<TextView>(R.id.name)
        val button = itemView.findViewById<TextView>(R.id.button)
        val icon = itemView.findViewById<ImageView>(R.id.icon)
        private var boundMember: String? = null

        /**
         * Listeners are attached once per holder and read the item through adapterPosition at
         * click time, so they follow whatever row the recycled holder currently shows.
         */
        init {
            avatar.setOnClickListener {
                friendManager.getFriend(getItem(adapterPosition)).launch(it.context)
            }
            button.setOnClickListener {
                val userId = getItem(adapterPosition)
                // Only sentinel rows show the button, so false here always means "-".
                changing(userId == "+")
            }
        }

        fun bind(member: String) {
            boundMember = member
            // Each branch sets every visibility explicitly because recycled holders keep the
            // previous row's state.
            when (member) {
                "+" -> {
                    name.text = null
                    avatar.visibility = View.GONE
                    button.visibility = View.VISIBLE
                    icon.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.svg_chat_nav_more)
                }
                "-" -> {
                    name.text = null
                    avatar.visibility = View.GONE
                    button.visibility = View.VISIBLE
                    icon.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.svg_member_remove)
                }
                else -> {
                    // For member rows, name, avatar and visibilities change only when the loader
                    // delivers the friend model.
                    FriendLoader().load(member) {
                        if (boundMember != member) return@load
                        name.text = it.name
                        avatar.loadForAvatar(it.avatar)
                        avatar.visibility = View.VISIBLE
                        button.visibility = View.GONE
                        icon.visibility = View.GONE
                    }
                }
            }
        }
    }
}

/*
 * Binds invite records into list rows and sends acceptance back through the reply callback
 * supplied by the owner. When getType returns 1, the row shows the originator with the received
 * icon. Other rows show the acceptor with the sent icon. The other party's avatar and name are
 * filled in later through FriendLoader's callback. The record's status and isExpired choose the
 * button text and the LargeButton status, and a tap calls reply with accept true only for a type 1
 * record whose status is 0.
 */
package com.velrito.qchat.friend

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.LargeButton

internal class InviteHistoryAdapter(val reply: (model: InviteRecordModel, accept: Boolean) -> Unit) : BaseAdapter<InviteRecordModel, InviteHistoryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_invite_history, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val fromIcon = itemView.findViewById(R.id.from_icon) as ImageView
        private val from = itemView.findViewById(R.id.from) as TextView
        val avatar = itemView.findViewById(R.id.avatar) as ImageView
        val name = itemView.findViewById(R.id.name) as TextView
        private val content = itemView.findViewById(R.id.content) as TextView
        private val status = itemView.findViewById(R.id.status) as LargeButton
        private var boundFriend: String? = null

        init {
            // Only a received invite that is still waiting can be accepted
            status.setOnClickListener {
                // The record is looked up at tap time by adapterPosition rather than captured in
                // bind, so a recycled holder acts on the row it shows when tapped.
                getItem(adapterPosition).let {
                    if (it.type == 1 && it.status == 0) {
                        reply(it, true)
                    }
                }
            }
        }

        fun bind(record: InviteRecordModel) {
            val friend: String
            if (record.type == 1) {
                fromIcon.setImageResource(R.drawable.svg_invite_received)
                from.text = "来自"
                friend = record.originator
            } else {
                fromIcon.setImageResource(R.drawable.svg_invite_sent)
                from.text = "发送给"
                friend = record.acceptor
            }
            // Avatar and name are set inside the callback, so they stay as previously bound until
            // it runs.
            boundFriend = friend
            FriendLoader().load(friend){
                if (boundFriend != friend) return@load
                avatar.loadForAvatar(it.avatar)
                name.text = it.name
            }
            content.text = record.content
            // Status 0 and not expired gives button status 0, with "agree" text for received
            // invites or "awaiting feedback" for sent ones. Status 0 and expired gives button
            // status 2 and the expired icons. Status 1 gives button status 2 with "rejected", and
            // status 2 gives button status 2 with "accepted". Any other code sets the text to null
            // and leaves the button status from the holder's previous binding.
            status.text = when (record.status) {
                0 -> {
                    if (record.isExpired()) {
                        status.setStatus(2)
                        // Expiry replaces the direction icon chosen above with the expired icon
                        // for the same direction.
                        fromIcon.setImageResource(if (record.type == 1) R.drawable.svg_invite_expired_received else R.drawable.svg_invite_expired_sent)
                        "过 期"
                    } else {
                        status.setStatus(0)
                        if (record.type == 1) "同 意" else "等待反馈"
                    }
                }
                1 -> {
                    status.setStatus(2)
                    "已拒绝"
                }
                2 -> {
                    status.setStatus(2)
                    "已接受"
                }
                else -> null
            }
        }
    }
}

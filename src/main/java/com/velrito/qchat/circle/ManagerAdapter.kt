/*
 * Shows member identifier strings as editable member rows, fetching each member's avatar and
 * display name asynchronously, and hands a tapped row's member string to the selecting callback
 * given to the constructor.
 */
package com.velrito.qchat.circle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.friend.FriendLoader

import org.jetbrains.anko.find

/**
 * selecting receives the string item of the row that was tapped.
 */
class ManagerAdapter(val selecting: (String) -> Unit) : BaseAdapter<String, ManagerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_circle_member_edit, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar = itemView.find<ImageView>(R.id.avatar)
        val name = itemView.find<TextView>(R.id.name)
        private val check = itemView.find<View>(R.id.check)
        private var boundMember: String? = null

        init {
            // The check mark is hidden on every row this adapter creates.
            check.visibility = View.GONE
            // adapterPosition is read at click time rather than at creation, because holders are
            // reused for different positions.
            itemView.setOnClickListener { selecting(getItem(adapterPosition)) }
        }

        fun bind(member: String) {
            boundMember = member
            // The loader callback may fire after the holder has been rebound to another member;
            // its result is then ignored.
            FriendLoader().load(member) { f ->
                if (boundMember != member) return@load
                avatar.loadForAvatar(f.avatar)
                name.text = f.displayName
            }
        }
    }
}

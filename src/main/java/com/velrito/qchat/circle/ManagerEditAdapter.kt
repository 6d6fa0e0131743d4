/*
 * Each row binds a member id: a FriendLoader held by each holder fills in the avatar and display
 * name, and the check mark is read from selectedMembers on every bind. The click handler only
 * edits that list, notifies checkChanged, then asks for the row to be rebound so the mark follows
 * the list.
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

/**
 * Lists member ids of a circle with a check mark each; a tap toggles the member in
 * selectedMembers and then calls checkChanged. The selection outlives reset, so filtering the
 * list by a search keeps what was already chosen.
 */
class ManagerEditAdapter(val checkChanged: () -> Unit) : BaseAdapter<String, ManagerEditAdapter.ViewHolder>() {

    /**
     * Ids are kept in the order they were tapped on, with no duplicates, since a tap removes an id
     * that is already present.
     */
    val selectedMembers = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_circle_member_edit, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val check: View = itemView.findViewById(R.id.check)
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val loader = FriendLoader()

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val id = getItem(position)
                if (selectedMembers.contains(id)) {
                    selectedMembers.remove(id)
                } else {
                    selectedMembers.add(id)
                }
                // The callback sees the updated selection before the row redraws through bind.
                checkChanged()
                notifyItemChanged(position)
            }
        }

        fun bind(member: String) {
            loader.load(member) { friend ->
                avatar.loadForAvatar(friend.avatar)
                name.text = friend.displayName
            }
            // The mark is set on every bind, selected or not, so a recycled row never keeps
            // another member's mark.
            check.isSelected = selectedMembers.contains(member)
        }
    }
}

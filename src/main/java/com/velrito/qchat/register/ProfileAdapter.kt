/*
 * Shows avatar image paths in a RecyclerView and marks one of them as selected. Clicks only report
 * the position to the caller's listener, which decides whether to call select.
 */
package com.velrito.qchat.register

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar

class ProfileAdapter(private val context: Context, private var listener: (position: Int) -> Unit) : BaseAdapter<String, ProfileAdapter.ViewHolder>() {

    var selectedPosition = 0
        private set

    /**
     * Both the old and the new rows are redrawn, so the old one hides its marker and the new one
     * shows it; choosing the current row just redraws it twice.
     */
    fun select(position: Int) {
        val lastSelected = selectedPosition
        selectedPosition = position
        notifyItemChanged(lastSelected)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_profile, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var item: ImageView = itemView.findViewById(R.id.picture)
        var select: ImageView = itemView.findViewById(R.id.select)

        init {
            itemView.setOnClickListener { listener.invoke(adapterPosition) }
        }

        fun bind(path: String) {
            // Marker visibility is recomputed on every bind because recycled holders keep whatever
            // state they last showed.
            select.visibility = if (selectedPosition == adapterPosition) View.VISIBLE else View.GONE
            item.loadForAvatar(path)
        }
    }
}

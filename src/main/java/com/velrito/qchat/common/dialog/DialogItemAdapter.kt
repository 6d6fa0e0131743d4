/*
 * Feeds the selector list of BottomSheetDialogWrapper, showing each string in one row inflated
 * from item_list_dialog. Item storage and getItem come from BaseAdapter.
 */
package com.velrito.qchat.common.dialog

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter

internal class DialogItemAdapter
    : BaseAdapter<String, DialogItemAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view is looked up once per holder and reused on every rebind as rows scroll.
         */
        private val text = itemView.findViewById<TextView>(R.id.text)

        fun bind(item: String) {
            text.text = item
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing parent lets the row's layout params apply, and attachToRoot is false because
        // RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_dialog, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}

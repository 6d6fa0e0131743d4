/*
 * Lists strings in single-text rows. A tap on a row's text passes that row's adapter position to
 * the callback given to the constructor, and the caller maps the position back to its own data.
 */
package com.velrito.qchat.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter

class ChatHistoryToFunctionalModuleAdapter(val onItemClickListener: ((position: Int) -> Unit)) : BaseAdapter<String, ChatHistoryToFunctionalModuleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_chat_histoty_to_functional_module, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = getItem(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val text: TextView = itemView.findViewById(R.id.text)

        init {
            text.setOnClickListener {
                // adapterPosition is passed unchecked, so the callback must handle
                // RecyclerView.NO_POSITION (-1) for a holder that is no longer bound.
                onItemClickListener.invoke(adapterPosition)
            }
        }
    }
}

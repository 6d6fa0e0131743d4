/*
 * Lists share targets as clickable rows: each ShareGridModel gives a title and a logo drawable,
 * every row except the last gets a visible divider, and a click passes the row view and its
 * current position to the listener.
 */
package com.velrito.qchat.account.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.widget.TextItemView

class ShareAppAdapter(private var mListener: OnItemClickListener) : BaseAdapter<ShareGridModel, ShareAppAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareAppAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_share_app, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ShareAppAdapter.ViewHolder, position: Int) {
        val item = getItem(position)
        // Hide the divider under the last item
        if (itemCount - 1 == position) {
            holder.line.visibility = View.INVISIBLE
        } else {
            holder.line.visibility = View.VISIBLE
        }
        holder.text.setTitle(item.title)
        // The logo is the first of four drawable arguments; the zeros leave the other three slots
        // empty.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(item.titleLogo, 0, 0, 0)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var text: TextItemView = itemView.findViewById(R.id.text)
        var line: View = itemView.findViewById(R.id.line)

        /**
         * Set once per holder; adapterPosition is read at click time, so a recycled holder reports
         * the row it now shows, and NO_POSITION (row removed or not yet laid out) is ignored.
         */
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                mListener.onClick(itemView, position)
            }
        }
    }
}

/*
 * Lists lock-time labels as a single-choice list: select holds the chosen position,
 * onBindViewHolder shows the marker only on that row, and a row click moves the choice and then
 * tells the listener.
 */
package com.velrito.qchat.account.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.OnItemClickListener

class SetLockTimeAdapter(private var mListener: OnItemClickListener) : BaseAdapter<String, SetLockTimeAdapter.ViewHolder>() {
    /**
     * Starts at 0, so the first row shows as chosen before any click.
     */
    var select: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_set_lock_time, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (select == position) {
            holder.selectV.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the labels stay aligned.
            holder.selectV.visibility = View.INVISIBLE
        }
        holder.time.text = getItem(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var selectV: View = itemView.findViewById(R.id.select)
        var time: TextView = itemView.findViewById(R.id.time)
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // Picking row 4 while row 2 is chosen redraws rows 2 and 4; clicking the chosen
                // row again redraws only that row. The rebinds happen on a later layout pass,
                // after select is set below.
                if (select != pos) {
                    notifyItemChanged(select)
                }
                notifyItemChanged(pos)
                select = pos
                mListener.onClick(itemView, pos)
            }
        }
    }
}

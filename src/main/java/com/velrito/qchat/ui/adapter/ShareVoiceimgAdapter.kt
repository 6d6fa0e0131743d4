package com.velrito.qchat.ui.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.OnItemClickListener

/**
 * Grid cells of a share sheet: each ShareGridModel shows its logo above its title. The listener
 * gets the tapped position, like ShareAppAdapter does for the list form of the same items.
 */
class ShareVoiceimgAdapter(private var mListener: OnItemClickListener) : BaseAdapter<ShareGridModel, ShareVoiceimgAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = parent.resources.displayMetrics.density
        val text = TextView(parent.context)
        text.gravity = Gravity.CENTER_HORIZONTAL
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        text.setTextColor(Color.DKGRAY)
        text.compoundDrawablePadding = (6 * density).toInt()
        val padding = (12 * density).toInt()
        text.setPadding(0, padding, 0, padding)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(text)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.text.text = item.title
        // titleLogo goes above the title; 0 leaves the other three sides empty.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(0, item.titleLogo, 0, 0)
    }

    inner class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text) {

        init {
            text.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION comes during layout changes; skipping it keeps the listener from
                // getting -1.
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                mListener.onClick(text, position)
            }
        }
    }
}

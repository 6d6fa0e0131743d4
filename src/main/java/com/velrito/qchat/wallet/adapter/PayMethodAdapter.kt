/*
 * Lists payment platforms, where each item is an Int code that PayPlatform maps to a title and a
 * logo. Tapping a row passes that code to onClickEvnet.
 */
package com.velrito.qchat.wallet.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.manager.pay.PayPlatform
import com.velrito.qchat.manager.pay.logo
import com.velrito.qchat.manager.pay.title

/**
 * pay method adapter
 */
class PayMethodAdapter(block: ((Int) -> Unit)?) : BaseAdapter<Int, PayMethodAdapter.ViewHolder>() {
    /**
     * Mutable, so the click callback can be replaced or cleared after construction; while it is
     * null, taps do nothing.
     */
    var onClickEvnet = block

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pay_method, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * Inner so the click listener can reach the adapter's getItem, itemCount and onClickEvnet.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tv = itemView?.findViewById<TextView>(R.id.pay_method_title)
        private val logo = itemView?.findViewById<ImageView>(R.id.logo)

        init {
            itemView?.setOnClickListener {
                // adapterPosition is -1 while a row is being removed or before layout, so the
                // range check drops such taps instead of indexing out of range.
                if (adapterPosition in 0..itemCount - 1) {
                    onClickEvnet?.invoke(getItem(adapterPosition))
                }
            }
        }

        fun bind(position: Int) {
            val int = getItem(position)
            tv?.text = PayPlatform.title(int)
            logo?.setImageResource(PayPlatform.logo(int))
        }
    }
}

/*
 * Lists past payments, one row per PayHistoryModel, each filled by ViewHolder.bind from
 * onBindViewHolder. A row shows the time elapsed since creation, a sentence from a string resource
 * with the formatted amount colored yellow, the seat count, and the name of the attached order
 * model when one exists.
 */
package com.velrito.qchat.pay.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.getDateDiff
import com.velrito.qchat.pay.model.PayHistoryModel
import com.velrito.qchat.pay.price
import com.velrito.qchat.pay.widget.ShowSeatView

class PayHistoryAdapter : BaseAdapter<PayHistoryModel, PayHistoryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val content: TextView = itemView.findViewById(R.id.content)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val seat: ShowSeatView = itemView.findViewById(R.id.seat)


        fun bind(payHistory: PayHistoryModel) {
            val orderModel = payHistory.orderModel
            time.text = payHistory.createdTime.getDateDiff(time.context)
            // The stored amount is divided by 100 before formatting: a price of 2500 becomes 25.0,
            // which price() turns into text.
            val price =
                (payHistory.price / 100.0f).price(content.context)
            val text = String.format(
                content.resources.getString(R.string.pay_history_content),
                price
            )
            val spannableStringBuilder = SpannableStringBuilder(text)
            // The color covers the first occurrence of the formatted price in the sentence, so the
            // resource must produce text that contains it; otherwise indexOf gives -1 and the span
            // range is invalid.
            val start = text.indexOf(price)
            // With SPAN_EXCLUSIVE_INCLUSIVE, text later inserted right after the price would also
            // turn yellow, while text inserted before it would not.
            spannableStringBuilder.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        content.context,
                        R.color.yellow
                    )
                ),
                start,
                start + price.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            content.text = spannableStringBuilder
            seat.setSeatNumber(payHistory.number)
            // When there is no order model the name is cleared, so a recycled row does not
            // show the name from its previous binding.
            name.text = orderModel?.name ?: ""
        }
    }

    /**
     * There is a single view type, so viewType is ignored and every row uses pay_history_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.pay_history_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))

    }
}

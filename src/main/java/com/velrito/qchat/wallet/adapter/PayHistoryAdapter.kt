/*
 * Binds pay-history rows in a RecyclerView. Each PayRecordModel fills a ViewHolder with its
 * formatted time, goods name and amount, plus a logo, hint and money colour chosen by goods type.
 * For received red packets (type 4), the sender is looked up asynchronously through FriendLoader.
 * The holder therefore remembers the record it last bound and writes the late hint only if that
 * record is still shown.
 */
package com.velrito.qchat.wallet.adapter

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.toTime
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.pay.model.PayRecordModel
import com.velrito.qchat.pay.price

/**
 * 支付历史
 */
class PayHistoryAdapter : BaseAdapter<PayRecordModel, PayHistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallet_pay_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logo: ImageView = itemView.findViewById(R.id.logo)
        val title: TextView = itemView.findViewById(R.id.title)
        val payHint: TextView = itemView.findViewById(R.id.pay_hint)
        val time: TextView = itemView.findViewById(R.id.time)
        val money: TextView = itemView.findViewById(R.id.money)
        /**
         * Holds the record most recently bound to this holder. The type-4 callback compares it by
         * identity, so a recycled holder ignores lookups that were started for an earlier row.
         */
        private var boundRecord: PayRecordModel? = null
        fun bind(payRecordModel: PayRecordModel) {
            boundRecord = payRecordModel
            time.text = payRecordModel.createdTime.toTime("yyyy年MM月dd日 HH:mm")
            // When goods is null the title is set to null, which a TextView shows as empty text.
            title.text = payRecordModel.goods?.name
            // The amount is scaled by 0.01 before formatting, so an amount of 1250 reaches price
            // as 12.5.
            val p = payRecordModel.amount * 0.01f
            money.text = p.price(money.context)
            // Every branch sets the logo, hint and money colour, so a recycled holder keeps
            // nothing from its previous row. A null goods or an unknown type falls to the else
            // branch, which shows the same as type 2.
            when (payRecordModel.goods?.type) {
                1 -> {
                    logo.setImageResource(R.drawable.svg_wallet_pay_logo)
                    payHint.text = "充值："
                    money.setTextColor(ContextCompat.getColor(money.context, R.color.red))
                }
                2 -> {
                    payHint.text = "费用："
                    logo.setImageResource(R.drawable.svg_wallet_pay_logo)
                    money.setTextColor(Color.parseColor("#000000"))
                }
                3 -> {
                    money.setTextColor(Color.parseColor("#000000"))
                    logo.setImageResource(R.drawable.svg_wallet_red_packet_logo)
                    payHint.text = "发送红包"
                }
                4 -> {
                    money.setTextColor(ContextCompat.getColor(money.context, R.color.red))
                    logo.setImageResource(R.drawable.svg_wallet_red_packet_logo)
                    // The hint is set when the friend lookup returns, unless the holder has
                    // been rebound to another row by then.
                    payHint.text = ""
                    FriendLoader().load(payRecordModel.source) { friend ->
                        if (boundRecord === payRecordModel) {
                            payHint.text = "收红包：${friend.displayName}"
                        }
                    }
                }
                else -> {
                    logo.setImageResource(R.drawable.svg_wallet_pay_logo)
                    payHint.text = "费用："
                    money.setTextColor(Color.parseColor("#000000"))
                }
            }
        }
    }
}

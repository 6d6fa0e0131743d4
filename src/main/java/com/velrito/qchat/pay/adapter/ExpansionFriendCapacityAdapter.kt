/*
 * Drives a RecyclerView for buying extra friend capacity. Position 0 is a header holder that shows
 * the signed-in account, a seat input, a live total and a pay button. Every other position
 * inflates a plain item row that is never bound. The header reads prices from the model at its own
 * adapter position, recomputes the total on each edit, and hands the seat count and the undivided
 * price product to the order screen.
 */
package com.velrito.qchat.pay.adapter

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.manager.account.AccountManager
import com.velrito.qchat.pay.activity.ExpansionFriendCapacityOrderActivity
import com.velrito.qchat.pay.activity.PayHistoryListActivity
import com.velrito.qchat.pay.model.ExpansionFriendCapacityOrderModel
import com.velrito.qchat.pay.price
import com.velrito.qchat.pay.widget.InputSeatEditText

class ExpansionFriendCapacityAdapter :
    BaseAdapter<ExpansionFriendCapacityOrderModel, RecyclerView.ViewHolder>() {

    /**
     * TYPE_HEADER holds 0, which is the literal onCreateViewHolder tests for, so the two must stay
     * equal.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    /**
     * Views are looked up and listeners attached once per holder in init, so they persist across
     * rebinding; only model-dependent texts are set in onBindViewHolder.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal lateinit var seatEdit: InputSeatEditText
        internal lateinit var total: TextView
        internal lateinit var hintPay: TextItemView
        internal lateinit var pay: LargeButton
        internal lateinit var hinPay2: TextItemView
        internal lateinit var avatar: ImageView
        internal lateinit var name: TextItemView

        init {
            seatEdit = itemView.findViewById(R.id.seat_edit)
            total = itemView.findViewById(R.id.total)
            hintPay = itemView.findViewById(R.id.hint_pay)
            pay = itemView.findViewById(R.id.pay)
            hinPay2 = itemView.findViewById(R.id.hint_pay2)
            avatar = itemView.findViewById(R.id.avatar)
            name = itemView.findViewById(R.id.name)


            // The account is read when the holder is created, not on each bind, so a later account
            // change is not shown; with no current account, the avatar and name keep their layout
            // defaults.
            AccountManager.INSTANCE.currentAccount?.let {
                avatar.loadForAvatar(it.avatar)
                name.setTitle(it.name)
            }

            seatEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Edits can arrive while the holder has no adapter position, such as before
                    // binding or after removal; the watcher then leaves the total unchanged
                    // instead of calling getItem with NO_POSITION.
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) {
                        return
                    }
                    val model = getItem(position)
                    // Same formula as in onBindViewHolder: a price of 1200 and 3 seats give 3600 /
                    // 100.0f = 36.0, which price() formats for the view's context.
                    total.text = (model.price * this@HeaderViewHolder.seatEdit.getSeat() / 100.0f).price(
                        this@HeaderViewHolder.seatEdit.context
                    )
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

            })

            // Tapping the account name opens the payment history list.
            name.setOnClickListener {
                it.context.startActivity(
                    Intent(it.context, PayHistoryListActivity::class.java)
                )
            }

            pay.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                val model = getItem(position)
                // Unlike the displayed total, the amount passed on is not divided by 100: a price
                // of 1200 with 3 seats passes 3600, along with the model id and a seat count of 3.
                ExpansionFriendCapacityOrderActivity.jumpActivity(
                    pay.context,
                    model.id,
                    seatEdit.getSeat(),
                    model.price * seatEdit.getSeat()
                )
            }
        }
    }

    /**
     * Item rows carry no fields, and onBindViewHolder sets nothing on them, so they show only
     * their inflated layout.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        /**
         * Any view type other than 0, including TYPE_ITEM, inflates the item layout.
         */
        if (viewType == 0) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.pay_expansion_friend_capacity_header, parent, false)

            holder = HeaderViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.pay_expansion_friend_capacity_item, parent, false)

            holder = ViewHolder(itemView)
        }


        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = getItem(position)
        // getItem runs for every position, but only the header is filled in.
        if (holder is HeaderViewHolder) {
            holder.total.text = (model.price * holder.seatEdit.getSeat() / 100.0f).price(
                holder.seatEdit.context
            )
            holder.hintPay.setSubTitle(
                holder.hintPay.context.getString(
                    R.string.single_purchase_limit,
                    model.limit
                )
            )
            holder.hintPay.setTitle(model.name)
            // The limit shown in the purchase-limit subtitle is also set as the input's minimum
            // seat count.
            holder.seatEdit.setMinSeatCount(model.limit)
            // Shows the unit price, also divided by 100 before formatting.
            holder.hinPay2.setSubTitle(
                (model.price / 100.0f).price(
                    holder.hinPay2.context
                )
            )

        }
    }

    /**
     * Only position 0 is a header, so an empty list shows no header at all.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) {
        TYPE_HEADER
    } else {
        TYPE_ITEM
    }
}

/*
 * Lists saved accounts for switching, followed by one row for adding an account. Real accounts
 * fill positions 0 to itemCount - 2, and the last position always gets view type 0 and the add
 * layout, whatever item sits there. `select` marks the row whose avatar gets a 1dp border. Taps on
 * account rows go to `Listener.changeAccount`, and a tap on the last row goes to `addAccount`.
 */
package com.velrito.qchat.account.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.ImageLoader

class AccountAdapter(private val listener: Listener) : BaseAdapter<AccountModel, RecyclerView.ViewHolder>() {
    /**
     * The highlighted position, which starts at the first row. It is read only while binding.
     */
    var select: Int = 0

    /**
     * Matches by phone and skips the last position. The `return` inside the inline `forEach`
     * leaves the whole method at the first match. With no match, `select` keeps its old value.
     * Example: two accounts plus the add row give itemCount 3, so only positions 0 and 1 are
     * compared.
     */
    fun initSelect(account: AccountModel) {
        (0 until itemCount - 1).forEach {
            if (TextUtils.equals(getItem(it).phone, account.phone)) {
                select = it
                return
            }
        }
    }

    // The last position holds the "add account" item
    override fun getItemViewType(position: Int) = if (position == itemCount - 1) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 comes only from the last position.
        if (0 == viewType) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.account_main_list_item_add, parent, false)
            return AddViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.account_main_list_item, parent, false)
            return ViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val item = getItem(position)
            // The else branch resets the border, because a recycled holder keeps the width set for
            // an earlier position.
            if (position == select) {
                holder.image.borderWidth = DeviceUtils.dp2Px(holder.image.context, 1F).toFloat()
            } else {
                holder.image.borderWidth = 0F
            }
            if (item.avatar != null) {
                ImageLoader.loadImage(holder.image, holder.image.context, item.avatar!!)
            }
            holder.name.text = item.name
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: RoundedImageView = itemView.findViewById(R.id.image)
        var name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition

                // While the data is changing or the holder is being removed, `adapterPosition` is
                // `NO_POSITION`, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                if (position != (itemCount - 1)) {
                    listener.changeAccount(position)
                }
            }
        }
    }

    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addImage: RoundedImageView = itemView.findViewById(R.id.image)

        init {
            itemView.setOnClickListener { listener.addAccount() }
        }
    }

    interface Listener {
        fun changeAccount(position: Int)

        fun addAccount()
    }
}

package com.velrito.qchat.account

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.register.RegisterActivity

/**
 * Related-account strip of FriendFragment and AccountFragment2: the items are the related phones
 * plus an optional "ADD_ACCOUNT" sentinel. Tapping a phone hands it to [listener]; the sentinel
 * opens RegisterActivity to log in one more account.
 */
class AccountAdapter(private val listener: (String) -> Unit) : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int) = if (getItem(position) == "ADD_ACCOUNT") 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (0 == viewType) {
            AddViewHolder(inflater.inflate(R.layout.account_main_list_item_add, parent, false))
        } else {
            ViewHolder(inflater.inflate(R.layout.account_main_list_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val phone = getItem(position) as String
            // A related account never logged in on this device has no local row: its phone stands in.
            val account = accountManager.getAccount(phone)
            // The current account gets a 1dp border.
            holder.image.borderWidth = if (phone == accountManager.currentAccount?.phone) {
                DeviceUtils.dp2Px(holder.image.context, 1F).toFloat()
            } else {
                0F
            }
            holder.image.loadForAvatar(account?.avatar)
            holder.name.text = account?.name ?: phone
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: RoundedImageView = itemView.findViewById(R.id.image)
        val name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener(getItem(position) as String)
                }
            }
        }
    }

    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val context = it.context
                context.startActivity(Intent(context, RegisterActivity::class.java)
                        .putExtra(RegisterActivity.KEY_IS_SHOW_BACK_BTN, true))
            }
        }
    }
}

/*
 * Shows a list of strings in two row layouts chosen per item: getItemViewType sorts each string
 * into a type, and onCreateViewHolder inflates the matching layout into a plain holder class.
 */
package com.velrito.qchat.account.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter

class NoticeAdapter : BaseAdapter<String, RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 0 falls through to the text layout.
        return if (viewType == 0) {
            val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.account_notice_image_item, parent, false)
            ImageViewHolder(itemView)
        } else {
            val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.account_notice_text_item, parent, false)
            TextViewHolder(itemView)
        }

    }

    /**
     * TextUtils.isEmpty is true for null or "", so those items get type 0 and the image layout,
     * while "abc" gets 1 and the text layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (TextUtils.isEmpty(getItem(position))) {
            0//image
        } else {
            1//text
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    class ImageViewHolder(imageView: View) : RecyclerView.ViewHolder(imageView)
    class TextViewHolder(imageView: View) : RecyclerView.ViewHolder(imageView)
}

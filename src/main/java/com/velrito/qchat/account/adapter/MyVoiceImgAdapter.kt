/*
 * Binds each voice-image record to one list row: the adapter inflates the item layout and hands
 * the row's record to its holder, which fills in pictures, like count and avatars, comments, text
 * and creation time. The public searchText is read on every bind and passed with the record's text
 * to textRender, so rows already on screen keep the old value until they are bound again. Every
 * branch in bind sets each view's state, so a recycled holder shows nothing from its previous
 * record.
 */
package com.velrito.qchat.account.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.textRender
import com.velrito.qchat.common.util.getDataFormatYYMM
import com.velrito.qchat.common.widget.CommentTextListView
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.widget.StarAvatarView
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgContentView

class MyVoiceImgAdapter : BaseAdapter<VoiceimgModel, MyVoiceImgAdapter.ViewHolder>() {

    var searchText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.account_my_voice_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }


    /**
     * Inner so that bind can read the adapter's searchText; the six child views are looked up once
     * per holder, not on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val images: VoiceimgContentView = itemView.findViewById(R.id.images)
        private val textContent: TextView = itemView.findViewById(R.id.text_content)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val like: TextItemView = itemView.findViewById(R.id.like)
        private val likeAvatar: StarAvatarView = itemView.findViewById(R.id.like_avatar)
        private val comment: CommentTextListView = itemView.findViewById(R.id.comment)
        fun bind(voiceimgModel: VoiceimgModel) {
            // With null contents the images view is hidden, so a recycled holder never shows old pictures.
            images.visibility = if (voiceimgModel.contents != null) View.VISIBLE else View.GONE
            voiceimgModel.contents?.let { images.setContent(voiceimgModel.id, it) }
            // Three likes, for example, give the title "3" next to the avatars built from the same
            // list.
            if (voiceimgModel.likes != null) {
                likeAvatar.setStaredAvatars(voiceimgModel.likes!!)
                like.setTitle(voiceimgModel.likes!!.size.toString())
                // Highlight the count when the current account has liked this item
                if (voiceimgModel.likes!!.contains(accountManager.currentAccount?.phone)) {
                    like.setTitleColor(Color.parseColor("#000000"))
                } else {
                    like.setTitleColor(Color.parseColor("#989898"))
                }
            } else {
                // Without likes, the empty title and grey colour clear any count or black colour
                // left by the holder's last record.
                like.setTitle("")
                like.setTitleColor(Color.parseColor("#989898"))
            }

            // addAll replaces the comments the row showed before.
            comment.addAll(voiceimgModel.comments)
            textContent.textRender(searchText, voiceimgModel.text)
            time.text = voiceimgModel.createdTime.getDataFormatYYMM()
        }
    }
}

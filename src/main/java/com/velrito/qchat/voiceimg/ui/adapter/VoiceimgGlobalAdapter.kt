/*
 * RecyclerView adapter for a feed of voiceimg posts. Each row shows the first content's image at a
 * capped ratio, a play badge for video, either an audio controller or a text description, and the
 * sender's avatar, name and time. BaseAdapter supplies the items. onBindViewHolder either clears
 * the holder or fills it, and it calls calcuteImageViewSize before the image loads.
 */
package com.velrito.qchat.voiceimg.ui.adapter

import android.app.Activity
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgDetailActivity
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgAudioController

class VoiceimgGlobalAdapter : BaseAdapter<VoiceimgModel, VoiceimgGlobalAdapter.VoiceimgGlobalViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VoiceimgGlobalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_voice_img_global, parent, false))

    override fun onBindViewHolder(holder: VoiceimgGlobalViewHolder, position: Int) {
        val voiceimg = items[position]
        // Items without contents are skipped after the recycled holder is cleared of its previous
        // data.
        val content = voiceimg.contents?.firstOrNull()
        if (content == null) {
            holder.run {
                media.setImageDrawable(null)
                // Removing the listener stops a tap on the blank row from opening the post that
                // last used this holder.
                media.setOnClickListener(null)
                play.visibility = View.GONE
                audio.visibility = View.GONE
                desc.visibility = View.GONE
                avatar.setImageDrawable(null)
                name.text = null
                time.text = null
                desc.text = null
            }
            return
        }
        holder.run {
            calcuteImageViewSize(content.width, content.height, media)
            // The load size is the view's current measured width and height.
            media.loadImage(content.image, media.width, media.height)

            if (!TextUtils.isEmpty(content.video))
                play.visibility = View.VISIBLE
            else
                play.visibility = View.GONE
            // The listener captures this post's id, so every bind replaces it.
            media.setOnClickListener { VoiceimgDetailActivity.launch(it.context as Activity, voiceimg.id, 0) }

            // Audio and description never show together. An audio clip hides the text even when
            // voiceimg.text is set.
            if (!TextUtils.isEmpty(content.audio)) {
                audio.visibility = View.VISIBLE
                // The !! holds because TextUtils.isEmpty treats null as empty, so this branch runs
                // only with a non-empty path.
                audio.setPlayPath(content.audio!!, content.duration.toFloat(), true)
                desc.visibility = View.GONE
                titles.setBackgroundResource(R.drawable.shape_voiceimg_global_bottom)
            } else {
                audio.visibility = View.GONE
                // Only a text description gets a plain white bar. An image-only post hides desc
                // and keeps the drawable background.
                if (!TextUtils.isEmpty(voiceimg.text)) {
                    desc.visibility = View.VISIBLE
                    titles.setBackgroundColor(Color.WHITE)
                } else {
                    desc.visibility = View.GONE
                    titles.setBackgroundResource(R.drawable.shape_voiceimg_global_bottom)
                }
            }

            // The friend's fields are read without a null check.
            val friend = friendManager.getFriend(voiceimg.sender)
            avatar.loadImage(friend.avatar)
            name.text = friend.displayName
            time.text = voiceimg.createdTime.toMessageTime()
            // The text is set even when desc is hidden.
            desc.text = voiceimg.text
        }
    }

    // Images taller than 3:4 are shown cropped to 3:4
    fun calcuteImageViewSize(width: Int, height: Int, imageView: ImageView) {
        // The content height is kept unless the image is narrower than 3:4.
        var ratioHeight = height
        // A height of 0 gives an infinite or NaN aspect. That fails the comparison, so the raw
        // height is kept.
        val aspect = width * 1.0f / height
        if (aspect < (3.0f / 4.0f)) {
            // For example, with 600x1200 the aspect is 0.5, so ratioHeight = 600*4/3 = 800 and the
            // ratio becomes "600:800". A 1200x600 image keeps "1200:600".
            ratioHeight = width * 4 / 3
        }
        (imageView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "$width:$ratioHeight"
    }

    inner class VoiceimgGlobalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * These casts require item_voice_img_global to contain these ids with these view types.
         * Otherwise building the holder throws.
         */
        var media: ImageView = itemView!!.findViewById(R.id.voiceimg_global_image) as ImageView
        var play: ImageView = itemView!!.findViewById(R.id.voiceimg_global_play) as ImageView
        var audio: VoiceimgAudioController = itemView!!.findViewById(R.id.voiceimg_audio_play) as VoiceimgAudioController
        var titles: View = itemView!!.findViewById(R.id.titles)
        var avatar: ImageView = itemView!!.findViewById(R.id.avatar) as ImageView
        var name: TextView = itemView!!.findViewById(R.id.name) as TextView
        var time: TextView = itemView!!.findViewById(R.id.time) as TextView
        var desc: TextView = itemView!!.findViewById(R.id.desc) as TextView
    }
}

/*
 * Shows a list of moments as rows, each with its time, text, first audio, first video cover, image
 * grid and comment, collect and like counts. The ViewHolder wires its click listeners once in init
 * and passes each click to one of the five constructor callbacks or opens the detail screen. It
 * finds the moment through the holder's adapter position at click time. bind then refreshes text,
 * icons and visibility whenever onBindViewHolder reuses a holder for another item.
 */
package com.velrito.qchat.account

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentDetailActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.toMomentTime
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.manager.account.accountManager

internal class MomentAdapter(val sharing: (CircleMomentModel) -> Unit,
                             val commenting: (CircleMomentModel) -> Unit,
                             val collecting: (CircleMomentModel) -> Unit,
                             val liking: (CircleMomentModel) -> Unit,
                             val sharingElement: (View, CircleMomentModel, Int) -> Unit): BaseAdapter<CircleMomentModel, MomentAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val momentTime: TextView = itemView.findViewById(R.id.moment_time)
        private val momentContent: TextView = itemView.findViewById(R.id.moment_content)
        private val momentAudio: ViewGroup = itemView.findViewById(R.id.moment_audio)
        val momentVideo: ViewGroup = itemView.findViewById(R.id.moment_video)
        val momentImages: NineGridLayout = itemView.findViewById(R.id.moment_images)
        private val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        private val videoCover: ImageView = itemView.findViewById(R.id.video_cover)
        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val collect: TextView = itemView.findViewById(R.id.collect)
        private val like: TextView = itemView.findViewById(R.id.like)

        init {
            // Listeners are attached once per holder and read adapterPosition only when clicked,
            // so a recycled holder passes on whichever moment it is showing at that moment.
            itemView.setOnClickListener { MomentDetailActivity.launch(it.context, getItem(adapterPosition).id) }
            momentTime.setOnClickListener { sharing.invoke(getItem(adapterPosition)) }
            momentAudio.setOnClickListener {  }
            momentVideo.setOnClickListener { sharingElement.invoke(momentVideo, getItem(adapterPosition), adapterPosition) }
            // the video, when shown, takes the first slot, so image indices are shifted by one
            momentImages.clickingImage { view, it ->
                if (momentVideo.visibility == View.VISIBLE)
                    sharingElement.invoke(view, getItem(adapterPosition), it + 1)
                else
                    sharingElement.invoke(view, getItem(adapterPosition), it)
            }
            comment.setOnClickListener { commenting.invoke(getItem(adapterPosition)) }
            collect.setOnClickListener { collecting.invoke(getItem(adapterPosition)) }
            like.setOnClickListener { liking.invoke(getItem(adapterPosition)) }
        }

        fun bind(moment: CircleMomentModel) {
            momentTime.text = moment.createdTime.toMomentTime()

            // Each section sets its visibility in both branches because holders are reused, and a
            // GONE or VISIBLE state left over from the previous item would otherwise carry over.
            if (moment.text.isNotEmpty()) {
                momentContent.text = moment.text
                momentContent.visibility = View.VISIBLE
            }
            else {
                momentContent.visibility = View.GONE
            }

            // Only the first audio goes to the player; a moment with three audios shows just
            // audios[0].
            if (moment.audios != null && moment.audios!!.isNotEmpty()) {
                audioPlay.setMessage(moment.audios!![0])
                momentAudio.visibility = View.VISIBLE
            }
            else {
                momentAudio.visibility = View.GONE
            }

            // Only the first video's cover image is loaded, and the section is shown only when the
            // list is non-null and non-empty.
            if (moment.videos != null && moment.videos!!.isNotEmpty()) {
                videoCover.loadImage(moment.videos!![0].image)
                momentVideo.visibility = View.VISIBLE
            }
            else {
                momentVideo.visibility = View.GONE
            }

            // The whole image list goes to the grid, which handles the layout of several images.
            if (moment.images != null && moment.images!!.isNotEmpty()) {
                momentImages.setImageData(moment.images!!)
                momentImages.visibility = View.VISIBLE
            }
            else {
                momentImages.visibility = View.GONE
            }

            val comments = moment.comments
            // A null comment list shows "0", while collects and likes are read without a null
            // check.
            comment.text = (comments?.size ?: 0).toString()
            collect.text = moment.collects.size.toString()
            like.text = moment.likes.size.toString()

            // The current account's phone is the key searched for in the collects and likes lists,
            // so it decides between the filled and outline icons below.
            val phone = accountManager.currentAccount?.phone ?: "error"
            val collectIcon = if (moment.collects.contains(phone)) R.drawable.svg_moment_collected
            else R.drawable.svg_moment_collect
            // The icon goes in the start slot, which is on the right in right-to-left layouts, and
            // each zero leaves that slot empty.
            collect.setCompoundDrawablesRelativeWithIntrinsicBounds(collectIcon, 0, 0, 0)
            val likeIcon = if (moment.likes.contains(phone)) R.drawable.svg_moment_liked
            else R.drawable.svg_moment_like
            like.setCompoundDrawablesRelativeWithIntrinsicBounds(likeIcon, 0, 0, 0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_account_moment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}

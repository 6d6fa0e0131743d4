/*
 * Binds circle moments to rows of a RecyclerView list, each showing the sender, time, text, first
 * audio clip, first video cover, image grid, up to three liker avatars and comment and collect
 * counts. The adapter takes one callback per user action. MomentHolder sets its click listeners
 * once in init and looks up the moment at click time with getItem(adapterPosition), so a recycled
 * holder's listeners act on whatever item it currently shows. bind sets the visibility of every
 * optional section on each call, so a reused row does not keep sections from its previous moment.
 * Asynchronous loader callbacks check boundMoment before touching any view.
 */
package com.velrito.qchat.circle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.component.CollapsedTextView
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.toMomentTime

/**
 * Each callback receives the moment whose control was tapped; checkMoment also gets the tapped
 * view and a media index.
 */
class CircleTopCreamAdapter(val circle: CircleModel,
                            val moreMoment: (CircleMomentModel) -> Unit,
                            val checkMoment: (View, CircleMomentModel, Int) -> Unit,
                            val commentingMoment: (CircleMomentModel) -> Unit,
                            val collectingMoment: (CircleMomentModel) -> Unit,
                            val likingMoment: (CircleMomentModel) -> Unit)
    : BaseAdapter<CircleMomentModel, CircleTopCreamAdapter.MomentHolder>() {


    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * lets the root's layout parameters resolve.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_moment, parent, false)

        return MomentHolder(itemView)
    }

    override fun onBindViewHolder(holder: MomentHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Inner so the holder can reach getItem and the adapter's callbacks.
     */
    inner class MomentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val divider = itemView.findViewById<View>(R.id.divider)

        internal val avatar = itemView.findViewById<ImageView>(R.id.avatar)
        internal val name = itemView.findViewById<TextView>(R.id.name)
        private val time = itemView.findViewById<TextView>(R.id.time)
        private val actions = itemView.findViewById<ImageView>(R.id.share)

        private val content = itemView.findViewById<CollapsedTextView>(R.id.content)
        private val audio = itemView.findViewById<ViewGroup>(R.id.audio)
        val video = itemView.findViewById<ViewGroup>(R.id.video)
        val images = itemView.findViewById<NineGridLayout>(R.id.images)

        private val audioPlay = itemView.findViewById<AudioPlayerView>(R.id.audio_play)
        private val videoCover = itemView.findViewById<ImageView>(R.id.video_cover)

        internal val likeLayout = itemView.findViewById<ViewGroup>(R.id.like_layout)
        private val likeCount = itemView.findViewById<TextView>(R.id.like_count)
        private val describe = itemView.findViewById<TextView>(R.id.describe)
        private val comment = itemView.findViewById<TextView>(R.id.comment)
        private val collect = itemView.findViewById<TextView>(R.id.collect)
        private val like = itemView.findViewById<TextView>(R.id.like)
        /**
         * Compared by identity (===) in every loader callback, including the liker avatar loads,
         * so a result that arrives after the holder has been rebound is dropped.
         */
        private var boundMoment: CircleMomentModel? = null

        init {
            // NO_POSITION (-1) is reported while the holder is not bound to a current adapter
            // position, for example during removal.
            comment.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) commentingMoment(getItem(adapterPosition)) }
            collect.setOnClickListener { collectingMoment(getItem(adapterPosition)) }
            like.setOnClickListener { likingMoment(getItem(adapterPosition)) }


            actions.setOnClickListener { moreMoment(getItem(adapterPosition)) }
            // Tapping anywhere else on the row opens the detail screen for this moment's id.
            itemView.setOnClickListener { MomentDetailActivity.launch(itemView.context, getItem(adapterPosition).id) }

            // The video always counts as media index 0.
            video.setOnClickListener { checkMoment(video, getItem(adapterPosition), 0) }
            // when a video is shown it takes index 0, so image indexes shift by one
            images.clickingImage { v, i ->
                if (video.visibility == View.VISIBLE) {
                    checkMoment(v, getItem(adapterPosition), i + 1)
                } else {
                    checkMoment(v, getItem(adapterPosition), i)
                }
            }

            // The sender is resolved at tap time through friendManager, not cached from bind.
            avatar.setOnClickListener {
                val moment: CircleMomentModel = getItem(adapterPosition)
                val friend = friendManager.getFriend(moment.sender)
                friend.launch(avatar.context)
            }
        }

        fun bind(moment: CircleMomentModel) {
            boundMoment = moment
            // Sender name and avatar arrive through a loader callback; a recycled holder shows its
            // previous values until the callback runs, and a late callback for an earlier moment
            // is ignored.
            FriendLoader().load(moment.sender) {
                if (boundMoment !== moment) return@load
                avatar.loadForAvatar(it.avatar)
                name.text = it.displayName
            }


            time.text = moment.createdTime.toMomentTime()

            //content
            // audios
            // videos
            // images

            content.visibility = if (moment.text.isNotEmpty()) {
                content.text = moment.text
                View.VISIBLE
            } else {
                View.GONE
            }

            // Only the first audio is shown. A 20 second clip gets setType(1, 20), while exactly
            // 15 gets setType(2, 15), because the test is strictly greater than 15.
            audio.visibility = if (moment.audios.isNullOrEmpty()) {
                View.GONE
            } else {
                audioPlay.setMessage(moment.audios!![0])

                if (moment.audios!![0].duration > 15) {
                    audioPlay.setType(1, moment.audios!![0].duration)
                } else {
                    audioPlay.setType(2, moment.audios!![0].duration)
                }
                View.VISIBLE
            }

            // Only the first video's cover is loaded. This visibility also decides whether image
            // taps in init shift their index by one.
            video.visibility = if (moment.videos.isNullOrEmpty()) {
                View.GONE
            } else {
                videoCover.loadImage(moment.videos!![0].image)
                View.VISIBLE
            }

            images.visibility = if (moment.images.isNullOrEmpty()) {
                View.GONE
            } else {
                images.setImageData(moment.images!!)
                View.VISIBLE
            }

            // Likers fill child slots 0 to 2 of likeLayout in list order, so the layout must have
            // at least three children, and each slot must be an ImageView for the casts. With two
            // likes, slots 0 and 1 show and slot 2 is hidden. With no likes, INVISIBLE keeps the
            // row's space, whereas GONE would remove it.
            likeLayout.visibility = if (moment.likes.isNotEmpty()) {
                val loader = FriendLoader()

                loader.load(moment.likes[0]) { friend -> if (boundMoment === moment) (likeLayout.getChildAt(0) as ImageView).loadForAvatar(friend.avatar) }
                likeLayout.getChildAt(0).visibility = View.VISIBLE

                likeLayout.getChildAt(1).visibility =
                        if (moment.likes.size > 1) {
                            FriendLoader().load(moment.likes[1]) { friend -> if (boundMoment === moment) (likeLayout.getChildAt(1) as ImageView).loadForAvatar(friend.avatar) }
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                likeLayout.getChildAt(2).visibility =
                        if (moment.likes.size > 2) {
                            FriendLoader().load(moment.likes[2]) { friend -> if (boundMoment === moment) (likeLayout.getChildAt(2) as ImageView).loadForAvatar(friend.avatar) }
                            View.VISIBLE
                        } else {
                            View.GONE
                        }


                // Five likes give "等5人点赞", while two likes give "2人点赞"; the prefix appears only
                // above three, the number of avatar slots.
                likeCount.text = "${if(moment.likes.size>3)"等" else ""}${moment.likes.size}人点赞"

                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            // A null comments list counts as 0. For example, null comments and three collects give
            // "0条评论 / 3次收藏".
            describe.text = "${moment.comments?.size ?: 0}条评论 / ${moment.collects.size}次收藏"

            // The phone number is the value looked up in the likes and collects lists. Without a
            // current account, the fallback string is compared instead.
            val currentPhone = accountManager.currentAccount?.phone ?: "error"

            // The filled icon is chosen only when this account's phone is in the moment's
            // collects; the like icon below follows the same rule on likes.
            collect.setCompoundDrawablesRelativeWithIntrinsicBounds(if (moment.collects.contains(currentPhone)) R.drawable.svg_moment_collected else R.drawable.svg_moment_collect, 0, 0, 0)

            like.setCompoundDrawablesRelativeWithIntrinsicBounds(if (moment.likes.contains(currentPhone)) R.drawable.svg_moment_liked else R.drawable.svg_moment_like, 0, 0, 0)

        }
    }
}

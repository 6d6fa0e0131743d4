/*
 * Shows one moment followed by its comment list in a single RecyclerView. Position 0 is always the
 * moment, bound by MomentHolder, and every later position is a comment, bound by CommentHolder.
 * Items are stored untyped in BaseAdapter and cast by position. Most taps are forwarded to the
 * constructor callbacks. Tapping the moment's avatar is handled here instead: it looks up the
 * sender in friendManager and calls launch on the result. Names and avatars are filled in through
 * FriendLoader callbacks rather than read from the models.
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
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.toMomentTime
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager

/**
 * The item list must hold a CircleMomentModel at index 0 and MomentCommentModel items after it,
 * because holders and onBindViewHolder cast by position and a mismatch throws ClassCastException.
 */
class MomentDetailAdapter(
        val sharing: () -> Unit,
        val commenting: () -> Unit,
        val collecting: () -> Unit,
        val liking: () -> Unit,
        val sharingElement: (View, Int) -> Unit,
        val avatarMomentComment: (MomentCommentModel) -> Unit,
        val momentCommentLongClick: (MomentCommentModel) -> Unit
): BaseAdapter<Any, RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_MOMENT = 0
        private const val VIEW_TYPE_COMMENT = 1
    }

    /**
     * Header row for the moment. video and images are public; the other views are only touched by
     * bind and the listeners set up in init.
     */
    inner class MomentHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val share: ImageView = itemView.findViewById(R.id.share)
        private val content: TextView = itemView.findViewById(R.id.content)
        private val audio: ViewGroup = itemView.findViewById(R.id.audio)
        val video: ViewGroup = itemView.findViewById(R.id.video)
        val images: NineGridLayout = itemView.findViewById(R.id.images)
        private val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        private val videoCover: ImageView = itemView.findViewById(R.id.video_cover)
        private val likeLayout: ViewGroup = itemView.findViewById(R.id.like_layout)
        private val likeCount: TextView = itemView.findViewById(R.id.like_count)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val describe: TextView = itemView.findViewById(R.id.describe)
        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val collect: TextView = itemView.findViewById(R.id.collect)
        private val like: TextView = itemView.findViewById(R.id.like)

        init {
            share.setOnClickListener { sharing() }
            audio.setOnClickListener {  }
            // The holder's adapterPosition is passed along; for this row it is 0.
            video.setOnClickListener { sharingElement(video, adapterPosition) }
            // Example: with the video visible, tapping the third image (i = 2) reports slot 3;
            // with the video hidden it reports slot 2.
            images.clickingImage { view, i ->
                // a visible video takes the first shared-element slot
                if (video.visibility == View.VISIBLE) {
                    sharingElement.invoke(view, i + 1)
                } else {
                    sharingElement.invoke(view, i)
                }
            }
            comment.setOnClickListener { commenting() }
            collect.setOnClickListener { collecting() }
            like.setOnClickListener { liking() }
            avatar.setOnClickListener {
                // The click reads whatever item is currently at this holder's position and casts
                // it, so it relies on the moment staying at index 0.
                val model = getItem(adapterPosition) as CircleMomentModel
                val friend = friendManager.getFriend(model.sender)
                friend.launch(avatar.context)
            }
        }

        fun bind(moment: CircleMomentModel) {
            // The divider in the moment layout is always hidden here.
            divider.visibility = View.GONE
            FriendLoader().load(moment.sender) {
                avatar.loadForAvatar(it.avatar)
                name.text = it.displayName
            }
            time.text = moment.createdTime.toMomentTime()
            if (moment.text.isNotEmpty()) {
                content.text = moment.text
                content.visibility = View.VISIBLE
            } else {
                content.visibility = View.GONE
            }
            // Only the first audio and the first video are shown, while the grid receives the
            // whole image list.
            if (!moment.audios.isNullOrEmpty()) {
                audioPlay.setMessage(moment.audios!![0])
                audio.visibility = View.VISIBLE
            } else {
                audio.visibility = View.GONE
            }
            if (!moment.videos.isNullOrEmpty()) {
                videoCover.loadImage(moment.videos!![0].image)
                video.visibility = View.VISIBLE
            } else {
                video.visibility = View.GONE
            }
            if (!moment.images.isNullOrEmpty()) {
                images.setImageData(moment.images!!)
                images.visibility = View.VISIBLE
            } else {
                images.visibility = View.GONE
            }
            // Up to three liker avatars go into the first three children of likeLayout, so that
            // layout needs at least three ImageView children. Example: five likes show three
            // avatars and the text "等5人点赞", while two likes hide the third child and give "2人点赞".
            if (moment.likes.isNotEmpty()) {
                FriendLoader().load(moment.likes[0]) {
                    (likeLayout.getChildAt(0) as ImageView).loadForAvatar(it.avatar)
                }
                likeLayout.getChildAt(0).visibility = View.VISIBLE
                if (moment.likes.size > 1) {
                    FriendLoader().load(moment.likes[1]) {
                        (likeLayout.getChildAt(1) as ImageView).loadForAvatar(it.avatar)
                    }
                    likeLayout.getChildAt(1).visibility = View.VISIBLE
                } else {
                    likeLayout.getChildAt(1).visibility = View.GONE
                }
                if (moment.likes.size > 2) {
                    FriendLoader().load(moment.likes[2]) {
                        (likeLayout.getChildAt(2) as ImageView).loadForAvatar(it.avatar)
                    }
                    likeLayout.getChildAt(2).visibility = View.VISIBLE
                } else {
                    likeLayout.getChildAt(2).visibility = View.GONE
                }
                // The "等" prefix appears only when there are more likers than avatar slots, that
                // is, more than three.
                likeCount.text = "${if (moment.likes.size > 3) "等" else ""}${moment.likes.size}人点赞"
                likeLayout.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the row's space when nobody has liked the
                // moment.
                likeLayout.visibility = View.INVISIBLE
            }
            // A null comment list counts as 0; collects is read without a null check.
            describe.text = "${moment.comments?.size ?: 0}条评论 / ${moment.collects.size}次收藏"
            // The account phone is the identity that collects and likes are searched for. With no
            // current account, the literal fallback string is tested instead.
            val phone = accountManager.currentAccount?.phone ?: "error"
            // The drawable is replaced on every bind, so a recycled holder never keeps the
            // previous moment's collected state.
            collect.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (moment.collects.contains(phone)) {
                        R.drawable.svg_moment_collected
                    } else {
                        R.drawable.svg_moment_collect
                    },
                    0,0,0
            )
            like.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (moment.likes.contains(phone)) {
                        R.drawable.svg_moment_liked
                    } else {
                        R.drawable.svg_moment_like
                    },
                    0,0,0
            )
        }
    }

    /**
     * Row for one comment. Positions 1 and up use this holder.
     */
    inner class CommentHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val content: TextView = itemView.findViewById(R.id.content)
        private val commentCount: TextView = itemView.findViewById(R.id.comment_count)
        private val divider: View = itemView.findViewById(R.id.divider)
        init {
            avatar.setOnClickListener {
                avatarMomentComment.invoke(getItem(adapterPosition) as MomentCommentModel)
            }
            // Returning true consumes the long press, so no regular click is reported afterwards.
            itemView.setOnLongClickListener {
                momentCommentLongClick.invoke(getItem(adapterPosition) as MomentCommentModel)
                true
            }
        }
        fun bind(comment: MomentCommentModel) {
            // Only the first comment (position 1) shows the header and divider. The count is
            // itemCount - 1, which is every item except the moment. Example: itemCount 4 gives
            // "全部3条评论".
            if (adapterPosition - 1 == 0) {
                commentCount.text = "全部${itemCount - 1}条评论"
                divider.visibility = View.VISIBLE
                commentCount.visibility = View.VISIBLE
            } else {
                // Both views are hidden explicitly, so a holder recycled away from position 1 does
                // not keep the header.
                divider.visibility = View.GONE
                commentCount.visibility = View.GONE
            }
            FriendLoader().load(comment.sender) {
                avatar.loadForAvatar(it.avatar)
                name.text = it.displayName
            }
            content.text = comment.content
        }
    }

    /**
     * Any view type other than the moment type inflates the comment layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == VIEW_TYPE_MOMENT) {
            val view = inflater.inflate(R.layout.item_list_circle_moment, parent, false)
            holder = MomentHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_list_circle_moment_comment, parent, false)
            holder = CommentHolder(view)
        }
        return holder
    }

    /**
     * The type depends only on position, not on the item's class, which is why the list order
     * described above matters.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_MOMENT
        } else {
            VIEW_TYPE_COMMENT
        }
    }

    /**
     * The holder cast matches onCreateViewHolder because both decisions use the same type for the
     * same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_MOMENT) {
            val h = holder as MomentHolder
            h.bind(getItem(position) as CircleMomentModel)
        } else {
            val h = holder as CommentHolder
            h.bind(getItem(position) as MomentCommentModel)
        }
    }
}

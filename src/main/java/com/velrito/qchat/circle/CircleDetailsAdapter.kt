/*
 * Feeds a RecyclerView with the moments of one circle, using either a placeholder row that
 * announces the circle's creation or a full moment row. Each holder's click listeners are attached
 * once when it is created and look up the current item through adapterPosition when tapped, so
 * they still work after the holder is reused. User actions go back to the caller through the
 * constructor callbacks, and the detail screens are opened directly. Sender, liker and creator
 * details are fetched through FriendLoader callbacks, and MomentHolder drops any result that
 * arrives after it has been rebound.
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
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.toMomentTime
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.component.CollapsedTextView
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.ui.activity.WebActivity

/**
 * The adapter performs no moment actions itself; each callback receives the moment currently bound
 * at the tapped holder's position, and checkMoment also receives the tapped view and a media
 * index.
 */
class CircleDetailsAdapter(
    val circle: CircleModel,
    val moreMoment: (CircleMomentModel) -> Unit,
    val commentingMoment: (CircleMomentModel) -> Unit,
    val collectingMoment: (CircleMomentModel) -> Unit,
    val checkMoment: (View, CircleMomentModel, Int) -> Unit,
    val likingMoment: (CircleMomentModel) -> Unit
) : BaseAdapter<CircleMomentModel, RecyclerView.ViewHolder>() {

    /**
     * The value -1 comes only from getItemViewType for the placeholder; every other value inflates
     * the moment layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == -1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_circle_no_moment, parent, false)
            return NoMomentHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_circle_main_moment, parent, false)
            return MomentHolder(view)
        }
    }

    // A first item without an id is the placeholder shown for a circle that has no moments yet
    override fun getItemViewType(position: Int): Int {
        // Only position 0 is checked, so an item with an empty id at any later position still gets
        // the moment layout.
        if (position == 0 && getItem(position).id.isEmpty()) return -1
        else return 0
    }

    /**
     * Dispatch is by holder class; the placeholder ignores the list item and takes its content
     * from the adapter's circle.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MomentHolder -> holder.bind(getItem(position))
            else -> (holder as NoMomentHolder).bind()
        }
    }

    /**
     * Declared inner so it can read the adapter's circle directly.
     */
    inner class NoMomentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val createSuccess: TextView = itemView.findViewById(R.id.create_success)
        private val protocol: TextView = itemView.findViewById(R.id.protocol)

        init {
            protocol.setOnClickListener {
                WebActivity.jump(
                    it.context,
                    "https://www.chat-app.example/agreement/personal-information-protection-statement"
                )
            }
            avatar.setOnClickListener {
                // The creator is loaded again on each tap instead of reusing the friend fetched
                // during bind.
                FriendLoader().load(circle.creator) { friend ->
                    friend.launch(it.context)
                }
            }
        }

        /**
         * Takes no item because every value shown comes from the circle, not from the list entry.
         */
        fun bind() {

            FriendLoader().load(circle.creator) { friend ->
                avatar.loadForAvatar(friend.avatar)
                name.text = friend.displayName
            }
            time.text = circle.createdTime.toMomentTime()
            createSuccess.text = "创建" + circle.name + "圈子成功！"
        }

    }

    /**
     * Shows one moment with its text, the first audio clip, the first video cover, the image grid,
     * up to three liker avatars, counters and the collect and like icons.
     */
    inner class MomentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        private val time: TextView = itemView.findViewById(R.id.time)

        private val actions: ImageView = itemView.findViewById(R.id.share)
        private val content: CollapsedTextView = itemView.findViewById(R.id.content)
        private val audio: ViewGroup = itemView.findViewById(R.id.audio)
        val video: ViewGroup = itemView.findViewById(R.id.video)
        val images: NineGridLayout = itemView.findViewById(R.id.images)

        private val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        private val videoCover: ImageView = itemView.findViewById(R.id.video_cover)
        val likeLayout: ViewGroup = itemView.findViewById(R.id.like_layout)
        private val likeCount: TextView = itemView.findViewById(R.id.like_count)

        private val describe: TextView = itemView.findViewById(R.id.describe)

        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val collect: TextView = itemView.findViewById(R.id.collect)
        private val like: TextView = itemView.findViewById(R.id.like)

        /**
         * Async callbacks compare this by identity with the moment they were started for.
         */
        private var boundMoment: CircleMomentModel? = null

        /**
         * Listeners are set here once per holder, not in bind, so a recycled holder never stacks
         * duplicate listeners.
         */
        init {
            comment.setOnClickListener {
                // NO_POSITION is reported while the item is being removed or before layout has
                // placed it; getItem would fail on it.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                commentingMoment.invoke(getItem(adapterPosition))
            }
            collect.setOnClickListener {
                collectingMoment.invoke(getItem(adapterPosition))
            }
            like.setOnClickListener {
                likingMoment.invoke(getItem(adapterPosition))
            }
            actions.setOnClickListener {
                moreMoment.invoke(getItem(adapterPosition))
            }
            // The whole row, the text body and the text's expand suffix all open the same detail
            // screen for the moment's id.
            itemView.setOnClickListener {
                MomentDetailActivity.launch(
                    itemView.context,
                    getItem(adapterPosition).id
                )
            }
            content.setOnClickListener {
                MomentDetailActivity.launch(
                    itemView.context,
                    getItem(adapterPosition).id
                )
            }
            content.clickingSuffix {
                MomentDetailActivity.launch(
                    itemView.context,
                    getItem(adapterPosition).id
                )
            }
            video.setOnClickListener {
                // The video always uses index 0 in checkMoment.
                checkMoment(video, getItem(adapterPosition), 0)
            }
            // When a video is shown it takes index 0, so image indexes are shifted by one
            images.clickingImage { view, i ->
                if (video.visibility == View.VISIBLE)
                    // For example, with a video shown, tapping grid image i = 2 reports index 3.
                    checkMoment(view, getItem(adapterPosition), i + 1)
                else
                    checkMoment(view, getItem(adapterPosition), i)
            }
            avatar.setOnClickListener {
                FriendLoader().load(getItem(adapterPosition).sender) { friend ->
                    friend.launch(it.context)
                }
            }
        }

        fun bind(moment: CircleMomentModel) {
            boundMoment = moment
            // Name and avatar are set inside the callback; if it finishes after this holder has
            // been rebound to another moment, the result is ignored.
            FriendLoader().load(moment.sender) { friend ->
                if (boundMoment !== moment) return@load
                avatar.loadForAvatar(friend.avatar)
                name.text = friend.displayName
            }

            time.text = moment.createdTime.toMomentTime()

            // Empty text hides the collapsible body entirely rather than leaving a blank area.
            if (moment.text.isNotEmpty()) {
                content.visibility = View.VISIBLE
                content.text = moment.text
            } else {
                content.visibility = View.GONE
            }

            // Only the first clip is shown. A duration above 15 selects type 1, so 20 gives type
            // 1, while exactly 15 gives type 2.
            if (moment.audios?.isNotEmpty() == true) {
                audio.visibility = View.VISIBLE
                audioPlay.setMessage(moment.audios!![0])
                if (moment.audios!![0].duration > 15) {
                    audioPlay.setType(1, moment.audios!![0].duration)
                } else {
                    audioPlay.setType(2, moment.audios!![0].duration)
                }
            } else {
                audio.visibility = View.GONE
            }

            // Only the first video's cover image is loaded; the grid below still receives the full
            // image list.
            if (moment.videos?.isNotEmpty() == true) {
                video.visibility = View.VISIBLE
                videoCover.loadImage(moment.videos!![0].image)
            } else {
                video.visibility = View.GONE
            }

            if (moment.images?.isNotEmpty() == true) {
                images.visibility = View.VISIBLE
                images.setImageData(moment.images!!)
            } else {
                images.visibility = View.GONE
            }

            // Liker avatars go into the first three children of likeLayout, and each slot's
            // visibility is set on every bind so a recycled row does not keep old slots. For
            // example, two likes show children 0 and 1 and hide child 2.
            if (moment.likes.isNotEmpty()) {
                likeLayout.visibility = View.VISIBLE
                FriendLoader().load(moment.likes[0]) { friend ->
                    if (boundMoment !== moment) return@load
                    (likeLayout.getChildAt(0) as ImageView).loadForAvatar(friend.avatar)
                }
                // Visibility is set before the avatar arrives, so the slot appears at once and
                // fills in when the load finishes.
                likeLayout.getChildAt(0).visibility = View.VISIBLE
                if (moment.likes.size > 1) {
                    FriendLoader().load(moment.likes[1]) { friend ->
                        if (boundMoment !== moment) return@load
                        (likeLayout.getChildAt(1) as ImageView).loadForAvatar(friend.avatar)
                    }
                    likeLayout.getChildAt(1).visibility = View.VISIBLE
                } else {
                    likeLayout.getChildAt(1).visibility = View.GONE
                }
                if (moment.likes.size > 2) {
                    FriendLoader().load(moment.likes[2]) { friend ->
                        if (boundMoment !== moment) return@load
                        (likeLayout.getChildAt(2) as ImageView).loadForAvatar(friend.avatar)
                    }
                    likeLayout.getChildAt(2).visibility = View.VISIBLE
                } else {
                    likeLayout.getChildAt(2).visibility = View.GONE
                }
                // With more than three likes only three avatars fit, so the count text gets a
                // prefix. For example, five likes show three avatars and the number 5.
                if (moment.likes.size > 3)
                    likeCount.text = "等" + moment.likes.size + "人点赞"
                else
                    likeCount.text = "" + moment.likes.size + "人点赞"
            } else {
                // INVISIBLE keeps the like row's space, so the row height stays the same whether
                // or not there are likes.
                likeLayout.visibility = View.INVISIBLE
            }

            // A null comments list counts as 0; collects is read without a null check.
            describe.text = (moment.comments?.size ?: 0).toString()  + "条评论 / " + moment.collects.size + "次收藏"


            // The signed-in account's phone is the key searched for in the collects and likes
            // lists; with no account, the fallback string is searched instead.
            val phone = accountManager.currentAccount?.phone ?: "error"
            val cr = when {
                moment.collects.contains(phone) -> R.drawable.svg_moment_collected
                else -> R.drawable.svg_moment_collect
            }
            // The chosen icon goes on the start side and sits before the text in both
            // left-to-right and right-to-left layouts.
            collect.setCompoundDrawablesRelativeWithIntrinsicBounds(cr, 0, 0, 0)
            val lr = when {
                moment.likes.contains(phone) -> R.drawable.svg_moment_liked
                else -> R.drawable.svg_moment_like
            }
            like.setCompoundDrawablesRelativeWithIntrinsicBounds(lr, 0, 0, 0)
        }

    }
}

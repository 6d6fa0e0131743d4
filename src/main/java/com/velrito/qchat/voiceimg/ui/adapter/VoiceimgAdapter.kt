/*
 * Feeds a RecyclerView with VoiceimgModel posts. Each post becomes a card with the sender's avatar
 * and name, the time, text, media, likes and comments; an item that carries the placeholder id
 * becomes a bare placeholder row instead. Taps for liking, commenting, sharing, replying to a
 * comment and opening the sender are passed to the constructor's callbacks, while the detail and
 * full-comment screens are opened here by launching activities. Every click finds its item through
 * getItem(adapterPosition) at the moment of the tap, not through the model that bind received.
 * Sender details come from friendManager and the current user from accountManager.
 */
package com.velrito.qchat.voiceimg.ui.adapter

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.toMomentTime
import com.velrito.qchat.component.CollapsedTextView
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgCommentActivity
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgDetailActivity
import com.velrito.qchat.voiceimg.ui.widget.CommentView
import com.velrito.qchat.voiceimg.ui.widget.StarAvatarView
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgContentView

/**
 * replyComment is the only optional callback; when it is null, tapping a single comment does
 * nothing, while tapping the whole comment area still opens VoiceimgCommentActivity.
 */
class VoiceimgAdapter(
        val likeVoiceimg: (VoiceimgModel) -> Unit,
        val commentVoiceimg: (VoiceimgModel) -> Unit,
        val replyComment: ((VoiceimgModel, VICommentModel) -> Unit)? = null,
        val shareVoiceimg: (VoiceimgModel) -> Unit,
        val showFriendDetail: (String) -> Unit
) : BaseAdapter<VoiceimgModel, RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_VOICEIMG = 0
        private const val VIEW_TYPE_EMPTY = 1
    }

    var searchText = ""

    // An item with this id is a placeholder shown when the list is empty
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).id == "我是空数据") VIEW_TYPE_EMPTY else VIEW_TYPE_VOICEIMG
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The placeholder row gets its own layout and a holder with no fields, so onBindViewHolder
        // leaves it exactly as inflated.
        if (viewType == VIEW_TYPE_EMPTY) return EmptyHolder(inflater.inflate(R.layout.item_list_voiceimg_empty, parent, false))
        return VoiceimgHolder(inflater.inflate(R.layout.item_list_voiceimg, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_VOICEIMG) {
            (holder as VoiceimgHolder).bind(getItem(position))
        }
    }

    /**
     * Returns true only when the list holds exactly one item and that item is the placeholder; an
     * empty list, or a real post next to a placeholder, gives false.
     */
    fun isEmpty(): Boolean {
        return itemCount == 1 && getItem(0).id == "我是空数据"
    }

    /**
     * Removes only the first element that equals item, by its index; an item not in the list is
     * ignored instead of causing a failure.
     */
    override fun remove(item: VoiceimgModel) {
        val index = items.indexOf(item)
        if (index != -1) {
            remove(index)
        }
    }

    inner class VoiceimgHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar = itemView.findViewById<ImageView>(R.id.user_avatar)
        private val name = itemView.findViewById<TextView>(R.id.user_name)
        private val time = itemView.findViewById<TextView>(R.id.time_line)
        private val more = itemView.findViewById<ImageView>(R.id.more_info)
        private val medias = itemView.findViewById<VoiceimgContentView>(R.id.voiceimg_media)
        private val message = itemView.findViewById<CollapsedTextView>(R.id.message)
        private val divider = itemView.findViewById<View>(R.id.divider)
        private val star = itemView.findViewById<ImageView>(R.id.star)
        private val comment = itemView.findViewById<TextView>(R.id.comment)
        private val starAvatars = itemView.findViewById<StarAvatarView>(R.id.star_avatars)
        private val comments = itemView.findViewById<CommentView>(R.id.coment_container)

        /**
         * Listeners are attached once per holder; because each one resolves
         * getItem(adapterPosition) when tapped, a recycled holder acts on the item it shows now
         * without registering again.
         */
        init {
            message.setOnClickListener {
                VoiceimgDetailActivity.launch(it.context as Activity, getItem(adapterPosition).id, 0)
            }

            star.setOnClickListener {
                likeVoiceimg(getItem(adapterPosition))
            }

            comment.setOnClickListener {
                commentVoiceimg(getItem(adapterPosition))
            }

            more.setOnClickListener {
                shareVoiceimg(getItem(adapterPosition))
            }
            comments.setOnCommentClickListener(object : CommentView.OnCommentClickListener {
                override fun onCommentClick(v: View, comment: VICommentModel) {
                    replyComment?.invoke(getItem(adapterPosition), comment)
                }

                override fun onWholeCommentClick(v: View) {
                    VoiceimgCommentActivity.launch(v.context, getItem(adapterPosition).id)
                }
            })

        }

        fun bind(voiceimg: VoiceimgModel) {
            val friend = friendManager.getFriend(voiceimg.sender)
            avatar.loadForAvatar(friend.avatar)
            avatar.setOnClickListener { showFriendDetail(voiceimg.sender) }
            name.text = friend.displayName
            time.text = voiceimg.createdTime.toMomentTime()
            // Divider example: empty text with exactly one content hides it; empty text with null
            // contents shows it, because a null size never equals 1; non-empty text shows it
            // together with the message.
            when {
                voiceimg.text.isEmpty() -> {
                    message.visibility = View.GONE
                    if (voiceimg.contents?.size == 1) {
                        divider.visibility = View.GONE
                    } else {
                        divider.visibility = View.VISIBLE
                    }
                }
                else -> {
                    message.visibility = View.VISIBLE
                    divider.visibility = View.VISIBLE
                    message.text = voiceimg.text
                }
            }
            message.setOnClickListener {
                VoiceimgCommentActivity.launch(it.context, getItem(adapterPosition).id)
            }
            // When contents is null, medias is emptied and hidden.
            val contents = voiceimg.contents
            // Both branches set visibility because a recycled view may still carry the previous
            // item's state, and setContent is called on every bind, with an empty list when
            // contents is null.
            if (contents == null) {
                medias.visibility = View.GONE
                medias.setContent(voiceimg.id, ArrayList())
            } else {
                medias.visibility = View.VISIBLE
                medias.setContent(voiceimg.id, contents)
            }
            when {
                // The star tint shows whether the current user liked the post. Likes are matched
                // against the signed-in account's phone: black means that phone is in the list,
                // gray means no likes or not liked. currentAccount must be non-null whenever likes
                // is non-empty, or the !! throws.
                voiceimg.likes == null || voiceimg.likes!!.isEmpty() -> {
                    starAvatars.visibility = View.GONE
                    star.imageTintList = ColorStateList.valueOf(Color.GRAY)
                }
                else -> {
                    starAvatars.visibility = View.VISIBLE
                    starAvatars.setStaredAvatars(voiceimg.likes!!)
                    if (voiceimg.likes!!.contains(accountManager.currentAccount!!.phone)) {
                        star.imageTintList = ColorStateList.valueOf(Color.BLACK)
                    } else {
                        star.imageTintList = ColorStateList.valueOf(Color.GRAY)
                    }
                }
            }
            when {
                // A null or empty comment list hides CommentView; otherwise it is shown with the
                // whole list.
                voiceimg.comments == null || voiceimg.comments!!.isEmpty() -> {
                    comments.visibility = View.GONE
                }
                else -> {
                    comments.visibility = View.VISIBLE
                    comments.setComments(voiceimg.comments!!)
                }
            }
        }
    }

    /**
     * Has no views to bind, so it only wraps the inflated placeholder layout.
     */
    inner class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

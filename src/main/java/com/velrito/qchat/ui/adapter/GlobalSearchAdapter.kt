/*
 * Renders a mixed list of global search results in a RecyclerView: plain strings as section
 * headers, friends, messages and circles as rows, and circle moments and voice-image posts as
 * media cards. Collection entries wrap a message, moment or voice-image content and reuse those
 * same layouts. getItemViewType maps each item's runtime type to 0, 1 or 2, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder checks both holder and item type before
 * calling one of the bind overloads. Every bind except the header's reads globalSearchText at bind
 * time and passes it to textRender, and each sets click listeners that open chat, moment, comment
 * or collection screens.
 */
package com.velrito.qchat.ui.adapter

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.account.activity.MyCollectionActivity
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentDetailActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.textRender
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.voice.ui.VoiceReplyDialog
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgCommentActivity

class GlobalSearchAdapter : BaseAdapter<Any, RecyclerView.ViewHolder>() {
    /**
     * Inner holders read this value only while binding. Rows already on screen keep the text they
     * were rendered with until they are rebound.
     */
    var globalSearchText: String = ""

    /**
     * Returns 0 for header layouts, 1 for the avatar, name and message row, and 2 for the media
     * card. Any type not matched here, including a collection entry with an unlisted type, gets 0
     * and so the header layout.
     */
    override fun getItemViewType(position: Int): Int {
        val itemData =getItem(position)
        return when{
            itemData is String ->{
                0
            }
            itemData is MessageModel || itemData is FriendModel || itemData is CircleModel ->{
                1
            }
            itemData is CircleMomentModel || itemData is VoiceimgModel ->{
                2
            }
            // A collection entry's own type picks its layout: type 0 wraps a message and gets row
            // layout 1, types 1 and 2 wrap moment or voice-image content and get card layout 2,
            // and for example a type of 5 falls to 0.
            itemData is CollectionModel ->{
                when(itemData.type){
                    0 ->{
                        1
                    }
                    1,2 ->{
                        2
                    }
                    else -> 0
                }
            }
            else ->{
                0
            }
        }
    }

    /**
     * Nested rather than inner because it never reads globalSearchText.
     */
    class TitleHeaderViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView){
        private var headTitle:TextView
        private var line:View
        init {
            headTitle = itemView.findViewById(R.id.header_title)
            line = itemView.findViewById(R.id.line)
        }
        fun bind(item:String,position: Int){
            headTitle.text =item
            // The divider is hidden only for an item at adapter position 0. Both branches set
            // visibility so that a recycled holder moved to another position shows the right
            // state.
            if (position == 0){
                line.visibility = View.GONE
            }else{
                line.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Inner so that its bind methods can read the adapter's globalSearchText.
     */
    inner class ItemHolderForCircleMomentOrVideoImg(itemView:View): RecyclerView.ViewHolder(itemView){
        private var image:ImageView
        private var avatar:ImageView
        private var play:ImageView
        private var userName:TextView
        private var content:TextView
        private var audioPlay: AudioPlayerView
        private var logoLayout: ViewGroup
        init {
            image = itemView.findViewById(R.id.image)
            avatar = itemView.findViewById(R.id.avatar)
            userName = itemView.findViewById(R.id.user_name)
            content = itemView.findViewById(R.id.content)
            play = itemView.findViewById(R.id.play)
            logoLayout = itemView.findViewById(R.id.logo_layout)
            audioPlay = itemView.findViewById(R.id.audio_play)
        }
        /**
         * Looks the sender up through friendManager and shows at most one thumbnail, taken from
         * the first video or the first image.
         */
        fun bind(circleMoment:CircleMomentModel){
            val friend = friendManager.getFriend(circleMoment.sender)
            avatar.loadForAvatar(friend.avatar)
            userName.textRender(globalSearchText,friend.displayName)
            content.textRender(globalSearchText,circleMoment.text)
            // Video wins over images. With one video and two images, the first video's image is
            // loaded and the play icon is shown. With only images, the play icon is hidden. With
            // neither, the image, play icon and logo layout are all hidden.
            if (circleMoment.videos !=null && circleMoment.videos!!.isNotEmpty()){
                image.loadImage(circleMoment.videos!![0].image)
                image.visibility = View.VISIBLE
                play.visibility = View.VISIBLE
                logoLayout.visibility = View.VISIBLE
            }else if(circleMoment.images !=null && circleMoment.images!!.isNotEmpty()){
                image.loadImage(circleMoment.images!![0].image)
                image.visibility = View.VISIBLE
                play.visibility = View.GONE
                logoLayout.visibility = View.VISIBLE
            }else{
                image.visibility = View.GONE
                play.visibility = View.GONE
                logoLayout.visibility = View.GONE
            }
            // Audio is shown only when the media branch above made the image visible. A moment
            // with audio but no video or image therefore shows no audio player.
            if (circleMoment.audios !=null && circleMoment.audios!!.isNotEmpty() && image.visibility == View.VISIBLE){
                audioPlay.setMessage(circleMoment.audios!![0])
                // A duration over 15 selects type 1 and anything up to 15 selects type 2. For
                // example, 20 gives type 1 and exactly 15 gives type 2.
                if (circleMoment.audios!![0].duration > 15){
                    audioPlay.setType(1,circleMoment.audios!![0].duration)
                }else{
                    audioPlay.setType(2,circleMoment.audios!![0].duration)
                }
                audioPlay.visibility = View.VISIBLE

            }else{
                audioPlay.visibility = View.GONE
            }
            // The listener is replaced on every bind, so a recycled holder never keeps the
            // previous item's click target.
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    MomentDetailActivity.launch(itemView.context,circleMoment.id)
                }
            })
        }
        /**
         * Only the first entry of contents drives the thumbnail and audio, and later entries are
         * ignored.
         */
        fun bind(voiceimgModel: VoiceimgModel){
            val friend = friendManager.getFriend(voiceimgModel.sender)
            avatar.loadForAvatar(friend.avatar)
            userName.textRender(globalSearchText,friend.displayName)
            content.textRender(globalSearchText,voiceimgModel.text)
            if (voiceimgModel.contents != null && voiceimgModel.contents!!.isNotEmpty()){
                val model = voiceimgModel.contents!![0]
                // The safe call compared with false is true only for a non-null, non-empty string,
                // because a null video yields null and not false.
                if (model.video?.isEmpty() == false){
                    image.loadImage(model.video)
                    image.visibility = View.VISIBLE
                    play.visibility = View.VISIBLE
                    logoLayout.visibility = View.VISIBLE
                }else if(model.image?.isEmpty() == false){
                    image.loadImage(model.image)
                    image.visibility = View.VISIBLE
                    play.visibility = View.GONE
                    logoLayout.visibility = View.VISIBLE
                }else{
                    play.visibility = View.GONE
                    logoLayout.visibility = View.GONE
                }
                // The audio player depends on the logo layout state set just above, so it shows
                // only when a video or image was found.
                if (model.audio?.isEmpty() == false && logoLayout.visibility == View.VISIBLE ){
                    audioPlay.setMessage(model)
                    audioPlay.visibility = View.VISIBLE
                }else{
                    audioPlay.visibility = View.GONE
                }

            }else{
                play.visibility = View.GONE
                logoLayout.visibility = View.GONE
            }
            // Opens the comment screen with the post id.
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    VoiceimgCommentActivity.launch(itemView.context,voiceimgModel.id)
                }
            })
        }
        /**
         * Sets no click listener itself. onBindViewHolder attaches the collection click after this
         * call returns.
         */
        fun bind(collection:CollectionModel,viContentModel:VIContentModel){
            val sender = collection.sender
            // With no sender, the avatar and name are cleared.
            if (sender != null){
                val friend = friendManager.getFriend(sender)
                avatar.loadForAvatar(friend.avatar)
                userName.textRender(globalSearchText,friend.displayName)
            }else{
                avatar.setImageDrawable(null)
                userName.text = null
            }
            content.textRender(globalSearchText,viContentModel.text)
            // Video is checked before image, with the same non-null and non-empty test as the post
            // bind above.
            if (viContentModel.video?.isEmpty() == false){
                image.loadImage(viContentModel.video)
                image.visibility = View.VISIBLE
                logoLayout.visibility = View.VISIBLE
                play.visibility = View.VISIBLE
            }else if(viContentModel.image?.isEmpty() == false){
                image.loadImage(viContentModel.image)
                image.visibility = View.VISIBLE
                logoLayout.visibility = View.VISIBLE
                play.visibility = View.GONE
            }else{
                logoLayout.visibility = View.GONE
                play.visibility = View.GONE
            }

            // This checks the image visibility set by the media branch above when a picture is
            // present.
            if (image.visibility == View.VISIBLE && viContentModel.audio?.isEmpty() == false && logoLayout.visibility == View.VISIBLE){
                audioPlay.setMessage(viContentModel)
                audioPlay.visibility = View.VISIBLE
            }else{
                audioPlay.visibility = View.GONE
            }

        }
    }


    /**
     * Inner so that its bind methods can read globalSearchText. One layout serves friends,
     * messages and circles, and each bind fills the same avatar, name, message, badge and
     * microphone views.
     */
    inner class ItemHolderForMessageOrFriendOrCircle(itemView:View): RecyclerView.ViewHolder(itemView){
        private var avatar:ImageView
        private var name:TextView
        private var message:TextView
        private var badge:TextView
        private var microphone:ImageView
        init {
            avatar = itemView.findViewById(R.id.avatar)
            // The name and message ids come from the com.velrito.push and com.velrito.share R
            // classes, not from the app's own R.
            name = itemView.findViewById(com.velrito.push.R.id.name)
            message = itemView.findViewById(com.velrito.share.R.id.message)
            badge = itemView.findViewById(R.id.badge)
            microphone = itemView.findViewById(R.id.microphone)
        }

        /** Shows the session's unread badge and last message or draft. */
        private fun bindSession(session: SessionModel?) {
            // With no session, the badge is hidden and the message text is cleared.
            if (session != null){
                // An unread count of 0 hides the badge and clears its text. A count of 3 shows the
                // badge with the text "3".
                badge.text = if (session.unread == 0) {
                    badge.visibility = View.GONE
                    null
                } else {
                    badge.visibility = View.VISIBLE
                    "${session.unread}"
                }
                // A non-empty lastInput is shown as a draft with the "[草稿] " prefix. Otherwise a
                // last message of type 3 shows its content, any other type shows its appearance's
                // displayContent, and a null last message leaves the text null.
                message.text = if (session.lastInput.isEmpty()) {
                    val message = session.lastMessage
                    if (message != null && message.type == 3) {
                        message.content
                    } else {
                        message?.appearance?.displayContent
                    }
                } else {
                    "[草稿] ${session.lastInput}"
                }
                // Only session types 0 and 3 re-render the text just set, passing it to textRender
                // with the query.
                if (session.type == 0 || session.type == 3){
                    message.textRender(globalSearchText,message.text.toString())
                }
            }else{
                badge.visibility = View.GONE
                badge.text = null
                message.text = null
            }
        }

        /**
         * The unread badge and last message come from the session whose id equals the friend's id.
         */
        fun bind(friend: FriendModel){
            avatar.loadForAvatar(friend.avatar)
            name.text = friend.displayName
            name.textRender(globalSearchText,friend.displayName)
            bindSession(sessionManager.getSession(friend.id))
            // Tapping the row opens the chat for this friend.
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    ChatActivity.launch(itemView.context,friend.id)
                }
            })
            // The dialog gets code 4 and the friend id. The cast assumes the clicked view's
            // context is a FragmentActivity.
            microphone.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    VoiceReplyDialog.newInstance(friend.avatar,friend.displayName,4,friend.id)
                        .show((p0!!.context as FragmentActivity).supportFragmentManager,"microphone")
                }

            })
        }
        /**
         * The friend is looked up even for anonymous messages, where only the placeholder avatar
         * and the "匿名" name are shown.
         */
        fun bind(messageModel: MessageModel){
            val friend = friendManager.getFriend(messageModel.sender)
            if (messageModel.anonymous){
                avatar.setImageResource(R.mipmap.ic_anonymous_avatar)
            }else{
                avatar.loadForAvatar(friend.avatar)
            }

            // Message results never show a badge. It is hidden on each bind because a recycled
            // holder may still show one from a session row.
            badge.visibility = View.GONE
            if (!messageModel.anonymous){
                name.textRender(globalSearchText,friend.displayName)
            }else{
                name.text = "匿名"
            }
            // Type 3 shows the text of the media's audio, and every other type shows
            // appearance.displayContent.
            message.text = if (messageModel.type != 3) messageModel.appearance.displayContent else messageModel.media.audio.text
            if (messageModel.type == 0 || messageModel.type == 3){
                this.message.textRender(globalSearchText,this.message.text.toString())
            }
            microphone.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                   // A sessionType of 1 resolves sessionId as a circle and opens the dialog with
                   // code 5, or opens nothing if the circle is not found. Every other sessionType
                   // resolves sessionId as a friend and uses code 4.
                   if (messageModel.sessionType == 1){
                       val circle = circleManager.getCircle(messageModel.sessionId)
                       if (circle != null){
                           VoiceReplyDialog.newInstance(circle.avatar,circle.name,5,circle.id)
                               .show((p0!!.context as FragmentActivity).supportFragmentManager,"microphone")
                       }

                   }else{
                       val friend = friendManager.getFriend(messageModel.sessionId)
                       VoiceReplyDialog.newInstance(friend.avatar,friend.displayName,4,friend.id)
                           .show((p0!!.context as FragmentActivity).supportFragmentManager,"microphone")
                   }
                }

            })
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Opens the chat of the message's session, passing 0 and the message's
                    // sendTime along with the session id.
                    ChatActivity.launch(itemView.context,messageModel.sessionId,0,messageModel.sendTime)
                }
            })
        }

        /**
         * Unlike the friend bind, the name goes only through textRender. The session lookup uses
         * the circle's id.
         */
        fun bind(circle: CircleModel){
            avatar.loadForAvatar(circle.avatar)
            name.textRender(globalSearchText,circle.name)
            bindSession(sessionManager.getSession(circle.id))


            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Passes 1 with the circle id, where the message click passes 0.
                    ChatActivity.launch(itemView.context,circle.id,1)
                }
            })
            microphone.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    VoiceReplyDialog.newInstance(circle.avatar,circle.name,5,circle.id)
                        .show((p0!!.context as FragmentActivity).supportFragmentManager,"microphone")
                }

            })
        }
    }


    /**
     * Any view type other than 1 or 2 inflates the header layout, so it matches the fallback 0
     * from getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            1 ->{
                val inflater = LayoutInflater.from(parent.context).inflate(R.layout.item_global_search_message_or_friend_or_circle,parent,false)
                ItemHolderForMessageOrFriendOrCircle(inflater)
            }
            2 ->{
                val view =LayoutInflater.from(parent.context).inflate(R.layout.item_global_search_circle_moment_or_video_img,parent,false)
                ItemHolderForCircleMomentOrVideoImg(view)
            }
            else->{
                val headerView = LayoutInflater.from(parent.context).inflate(R.layout.item_global_search_title_header,parent,false)
                TitleHeaderViewHolder(headerView)
            }
        }
    }

    /**
     * Binds only when holder type and item type agree. The checks run in order, and a pairing that
     * matches none of them binds nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is TitleHeaderViewHolder && item is String){
            holder.bind(item,position)
        }else if(holder is ItemHolderForMessageOrFriendOrCircle && item is FriendModel){
            holder.bind(item)
        }else if(holder is ItemHolderForMessageOrFriendOrCircle && item is MessageModel){
            holder.bind(item)
        }else if(holder is ItemHolderForMessageOrFriendOrCircle && item is CircleModel){
            holder.bind(item)
        }else if(holder is ItemHolderForCircleMomentOrVideoImg && item is CircleMomentModel){
            holder.bind(item)
        }else if(holder is ItemHolderForCircleMomentOrVideoImg && item is VoiceimgModel){
            holder.bind(item)
        }else if (item is CollectionModel){
            when(item.type){
                0 -> {
                    val message = item.message
                    if (message != null){
                        (holder as? ItemHolderForMessageOrFriendOrCircle)?.bind(message)
                    }
                }
                1 ->{
                    val moment = item.moment
                    if (moment != null){
                        (holder as? ItemHolderForCircleMomentOrVideoImg)?.bind(moment)
                    }
                }
                2 -> {
                    val viContent = item.viContent
                    if (viContent != null){
                        (holder as? ItemHolderForCircleMomentOrVideoImg)?.bind(item, viContent)
                    }
                }
            }
            // Set after the wrapped bind, so it replaces the row or moment click that the bind
            // installed and opens MyCollectionActivity with the entry's targetId. The microphone
            // listener set by a message bind stays in place.
            holder.itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    MyCollectionActivity.launch(item.targetId,holder.itemView.context)
                }
            })
        }
    }
}

/*
 * Shows collected items in a RecyclerView, picking one of three row layouts from each item's type:
 * 2 uses the voice-image layout, 1 the circle moment layout, and any other value the message
 * layout. Every holder extends the shared ViewHolder, whose bind fills the time, sender name and
 * avatar and records the bound item. Subclasses call super.bind first and then fill their own
 * views. Click handlers are set once in init blocks and read the item through adapterPosition when
 * they fire, so they act on whatever the holder shows at that moment. Taps on circle media go to
 * checkMoment, and long presses on any row go to longClick.
 */
package com.velrito.qchat.account.adapter

import android.app.Activity
import android.content.Context
import android.support.v4.util.Pair
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.getDataFormatYYMM
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.common.widget.AutoLinkTextView
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.ui.activity.SingleCheckImageAndVideoActivity
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgContentView

class MyCollectionAdapter2(context: Context,
                           private val checkMoment: (View, CircleMomentModel,Int) -> Unit,
                           private val longClick: (CollectionModel) -> Unit) : BaseAdapter<CollectionModel, MyCollectionAdapter2.ViewHolder>() {
    private val maxSize = DeviceUtils.width - DeviceUtils.dp2Px(context, 30F)
    private var searchText = ""

    fun setSearchText(searchText: String) {
        this.searchText = searchText
    }

    /**
     * The item's type is also the view type, so onCreateViewHolder gets it back and picks the
     * layout; for example, an item of type 1 becomes a ViewHolderOfCircle.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType){
            2->{
                ViewHolderOfVoiceImg(LayoutInflater.from(parent.context).inflate(R.layout.item_my_collection_of_voice_img, parent, false))
            }
            1->{
                ViewHolderOfCircle(LayoutInflater.from(parent.context).inflate(R.layout.item_my_collection_of_circle, parent, false))
            }
            else->{
                // Any type other than 1 or 2, including 0, gets the message layout.
                ViewHolderOfMessage(LayoutInflater.from(parent.context).inflate(R.layout.item_my_collection_of_message, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // bind is open, so this one call runs the subclass's bind for the holder's layout, which
        // starts with the shared time and sender fields.
        holder.bind(getItem(position))
    }

    inner class ViewHolderOfMessage(itemView: View) : ViewHolder(itemView) {
        private val content: AutoLinkTextView = itemView.findViewById(R.id.content)
        private val audio: ViewGroup = itemView.findViewById(R.id.audio)
        private val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        val videoOrImage: ViewGroup = itemView.findViewById(R.id.video_or_image)
        val image:ImageView = itemView.findViewById(R.id.image)
        val videoPlay:ImageView = itemView.findViewById(R.id.video_play)

        init {
            // The tap does nothing unless both message and targetId are non-null. The context is
            // cast to Activity, so the list must be hosted directly in an Activity.
            image.setOnClickListener {
                val item = getItem(adapterPosition)
                if(item.message!=null && item.targetId!=null){
                    val message = item.message!!
                    if(message.type==2){
                        // For a video message (type 2), the play icon is passed as a second
                        // view/name pair after the image.
                        SingleCheckImageAndVideoActivity.launch(item.targetId!!,videoOrImage.context as Activity,Pair<View,String>(image,"image_view"),Pair<View,String>(videoPlay,"player"))
                    }else{
                        SingleCheckImageAndVideoActivity.launch(item.targetId!!,videoOrImage.context as Activity,Pair<View,String>(image,"image_view"))
                    }
                }
            }
        }

        override fun bind(collectionModel: CollectionModel) {
            super.bind(collectionModel)
            val message = collectionModel.message
            if(message!=null){
                // The text is set only when the content is non-empty; otherwise the view is hidden
                // and keeps its old text.
                content.visibility = if(message.content.isNullOrEmpty()){
                    View.GONE
                }else{
                    content.text = message.content
                    View.VISIBLE
                }
                // Only type 3 messages show the player. Durations above 15 use mode 1 and others
                // use mode 2; for example, 20 gives setType(1, 20) and 15 gives setType(2, 15).
                audio.visibility = if(message.type== 3){
                    audioPlay.setMessage(message)
                    if(message.media.audio.duration>15){
                        audioPlay.setType(1,message.media.audio.duration)
                    }else{
                        audioPlay.setType(2,message.media.audio.duration)
                    }
                    View.VISIBLE
                }else{
                    View.GONE
                }
                // Types 1 and 2 share one media block. Type 2 loads the video's cellUri and shows
                // the play icon, while type 1 loads the image's cellUri and hides the icon.
                videoOrImage.visibility = if(message.type==2||message.type==1){
                    videoPlay.visibility = if(message.type==2){
                        image.loadImage(message.media.video.cellUri)
                        View.VISIBLE
                    }else{
                        image.loadImage(message.media.image.cellUri)
                        View.GONE
                    }
                    View.VISIBLE
                }else{
                    View.GONE
                }
            }
        }
    }
    inner class ViewHolderOfVoiceImg(itemView: View) : ViewHolder(itemView) {
        val content:VoiceimgContentView = itemView.findViewById(R.id.content)
        override fun bind(collectionModel: CollectionModel) {
            super.bind(collectionModel)
            val viContent = collectionModel.viContent
            if(viContent!=null){
                // The single voice-image content is wrapped in a one-element list for setContent.
                content.setContent("", arrayListOf(viContent))
            }
        }
    }

    inner class ViewHolderOfCircle(itemView: View) : ViewHolder(itemView) {
        private val content: TextView = itemView.findViewById(R.id.content)
        private val audio: ViewGroup = itemView.findViewById(R.id.audio)
        val video: ViewGroup = itemView.findViewById(R.id.video)
        private val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        private val videoCover: ImageView = itemView.findViewById(R.id.video_cover)
        val images: NineGridLayout = itemView.findViewById(R.id.images)

        init {
            // A tap on the video always reports index 0 to checkMoment.
            video.setOnClickListener {
                val circleMomentModel = getItem(adapterPosition).moment
                if (circleMomentModel != null) checkMoment.invoke(video, circleMomentModel, 0)
            }
            // When the video is shown it takes index 0, so image indices shift by one
            images.clickingImage { view, i ->
                if (video.visibility == View.VISIBLE) {
                    // For example, with the video visible, tapping grid image 2 reports index 3 to
                    // checkMoment.
                    val circleMomentModel = getItem(adapterPosition).moment
                    if (circleMomentModel != null) checkMoment.invoke(view, circleMomentModel, i+1)
                } else {
                    val circleMomentModel = getItem(adapterPosition).moment
                    if (circleMomentModel != null) checkMoment.invoke(view, circleMomentModel, i)
                }
            }
        }

        override fun bind(collectionModel: CollectionModel) {
            super.bind(collectionModel)
            val moment = collectionModel.moment

            if (moment != null) {
                // Unlike the message row, moment text is tested with isNotEmpty, so the text must
                // be non-null here.
                content.visibility = if (moment.text.isNotEmpty()) {
                    content.text = moment.text
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // Only the first audio is played, using the same threshold as messages: above 15
                // seconds uses mode 1, otherwise mode 2.
                audio.visibility =(if (!moment.audios.isNullOrEmpty()) {
                    audioPlay.setMessage(moment.audios!![0])
                    if (moment.audios!![0].duration > 15) {
                        audioPlay.setType(1,moment.audios!![0].duration)
                    } else{
                        audioPlay.setType(2,moment.audios!![0].duration)
                    }
                    View.VISIBLE
                } else {
                    View.GONE
                })
                // Only the first video's image is loaded as the cover, but the grid gets the whole
                // images list.
                video.visibility = (if (!moment.videos.isNullOrEmpty()) {
                    videoCover.loadImage(moment.videos!![0].image)
                    View.VISIBLE
                } else {
                    View.GONE
                })
                images.visibility = (if (!moment.images.isNullOrEmpty()) {
                    images.setImageData(moment.images!!)
                    View.VISIBLE
                } else {
                    View.GONE
                })
            }
        }
    }

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.time)
        val name: TextView = itemView.findViewById(R.id.name)
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        /**
         * Holds the item most recently passed to bind. The sender callback compares against it by
         * identity to tell whether its result is still current.
         */
        private var boundModel: CollectionModel? = null

        open fun bind(collectionModel: CollectionModel) {
            // This is assigned before the load starts, so a callback left over from an earlier
            // bind sees a different model and returns.
            boundModel = collectionModel
            time.text = collectionModel.createdTime.getDataFormatYYMM()
            val senderId = collectionModel.sender
            if (senderId != null) {
                // The callback may land after the holder is rebound to another item. Such a
                // result is dropped, so the views only take the current item's sender.
                FriendLoader().load(senderId) {
                    if (boundModel !== collectionModel) return@load
                    // The avatar is loaded only after the anonymity check below.
                    // Anonymity only applies to message collections (type 0) whose message has the
                    // anonymous flag set. Such rows show a placeholder avatar and name instead of
                    // the sender's.
                    val isAnonymous = collectionModel.type == 0 && collectionModel.message != null && collectionModel.message!!.anonymous
                    if (isAnonymous) {
                        avatar.setImageResource(R.mipmap.ic_anonymous_avatar)
                    } else {
                        avatar.loadForAvatar(it.avatar)
                    }
                    // Anonymous rows get a fixed placeholder name, and all other rows get the
                    // loaded friend's displayName.
                    name.text = if (!isAnonymous) it.displayName else "匿名"
                }
            }
        }

        init {
            // A long press on any row hands that row's current item to longClick. Returning true
            // consumes the event, so no normal click follows it.
            itemView.setOnLongClickListener {
                Log.e("collectiondev", "itemView:$itemView")
                longClick.invoke(getItem(adapterPosition))
                true
            }
        }
    }
}

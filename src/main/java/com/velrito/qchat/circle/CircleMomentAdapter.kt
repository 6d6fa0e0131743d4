/*
 * Shows a feed in which moment items and comment items share one RecyclerView. getItemViewType
 * tags each CircleMomentModel as -1 and any other item as 0, and onCreateViewHolder turns that tag
 * into a MomentHolder or a CircleCommentViewHolder. onBindViewHolder passes the item on only when
 * its class matches the holder's. Moment holders send taps back through the two constructor
 * callbacks, and sender names and avatars are looked up in friendManager at bind time.
 */
package com.velrito.qchat.circle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.manager.account.friendManager

/**
 * moreMoment runs when the actions icon is tapped; checkMoment receives the tapped view and its
 * index among the moment's media.
 */
class CircleMomentAdapter(val moreMoment:()->Unit, val checkMoment:(View,Int)->Unit) :BaseAdapter<Any,RecyclerView.ViewHolder>(){
    override fun getItemViewType(position: Int): Int {
        // Any item that is not a CircleMomentModel gets type 0, even one that is not a
        // MomentCommentModel.
        return if(getItem(position) is CircleMomentModel) {
            -1
        } else{
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only -1 selects the moment layout; every other type uses the comment holder.
        return if(viewType != -1){
            CircleCommentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.circle_moment_item,parent,false))
        } else{
            MomentHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_circle_moment,parent,false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // If the item and holder classes disagree, for example a type-0 item that is not a
        // MomentCommentModel, nothing is bound for that row.
        if (item is MomentCommentModel && holder is CircleCommentViewHolder){
            holder.bind(item)
        } else if(item is CircleMomentModel && holder is MomentHolder){
            holder.bind(item)
        }
    }


    /**
     * Nested rather than inner, so it uses no adapter state, only friendManager.
     */
    class CircleCommentViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView){
       open var avatar : ImageView = itemView.findViewById(R.id.avatar)
       open var name : TextView = itemView.findViewById(R.id.name)
       open var content: TextView = itemView.findViewById(R.id.content)

        fun bind(momentComment:MomentCommentModel){
            content.text = momentComment.content
            val friend = friendManager.getFriend(momentComment.sender)
            // When getFriend returns null, avatar and name are not set in this bind.
            if (friend != null) {
                avatar.loadForAvatar(friend.avatar)
                name.text = friend .displayName
            }
        }
    }
    /**
     * Declared inner so its listeners can call the enclosing adapter's moreMoment and checkMoment.
     */
    inner class  MomentHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private  val avatar : ImageView = itemView.findViewById(R.id.avatar)
        private  val name : TextView = itemView.findViewById(R.id.name)
        private  val time : TextView = itemView.findViewById(R.id.time)
        private  val text : TextView = itemView.findViewById(R.id.text)
        private  val audio : ViewGroup = itemView.findViewById(R.id.audio)
        open val video : ViewGroup = itemView.findViewById(R.id.video)
        open val images : NineGridLayout = itemView.findViewById(R.id.images)
        private  val audioPlay: AudioPlayerView = itemView.findViewById(R.id.audio_play)
        private  val videoCover: ImageView = itemView.findViewById(R.id.video_cover)

        private  val bottomLayout : CircleMomentBottomView = itemView.findViewById(R.id.bottom_layout)

        private  val actions : ImageView = itemView.findViewById(R.id.actions)
        private  val top : ImageView = itemView.findViewById(R.id.top)

        /**
         * Listeners are attached once per holder, not per bind, so the image handler reads the
         * video's visibility at tap time.
         */
        init {
            actions.setOnClickListener {
                moreMoment()
            }
            video.setOnClickListener { checkMoment(video,0) }
            video.setOnClickListener { checkMoment(video,0) }
            images.clickingImage { view, position ->
                // a visible video takes index 0, so images shift by one
                if (video.visibility == View.VISIBLE){
                    // With a video showing, the third image (position 2) is reported as index 3.
                    checkMoment(view,position+1)
                }else{
                    checkMoment(view,position)
                }
            }

        }

        fun bind(moment:CircleMomentModel){
            val friend = friendManager.getFriend(moment.sender)
            avatar.loadForAvatar(friend.avatar)
            name.text = friend .displayName
            time.text = moment.createdTime.toMessageTime()
            // Each section sets visibility in both branches because holders are reused, and a
            // state left by the previous moment would otherwise persist.
            if (moment.text.isNotEmpty()) {
                text.text = moment.text
                text.visibility = View.VISIBLE
            } else {
                text.visibility = View.GONE
            }


            // Only the first audio clip is shown.
            if (moment.audios != null && moment.audios!!.isNotEmpty()) {
                audioPlay.setMessage(moment.audios!![0])
                // A duration above 15 selects type 1, and 15 or less selects type 2, so 20 gives
                // type 1 and 15 gives type 2.
                if(moment.audios!![0].duration>15){
                    audioPlay.setType(1,moment.audios!![0].duration)
                }else{
                    audioPlay.setType(2,moment.audios!![0].duration)
                }

                audio.visibility = View.VISIBLE
            } else {
                audio.visibility = View.GONE
            }


            // Only the first video's cover is loaded, and this visibility also decides the index
            // shift for image taps.
            if (moment.videos != null && moment.videos!!.isNotEmpty()) {
                videoCover.loadImage(moment.videos!![0].image)
                video.visibility = View.VISIBLE
            } else {
                video.visibility = View.GONE
            }

            if (moment.images != null && moment.images!!.isNotEmpty()) {
                images.setImageData(moment.images!!)
                images.visibility = View.VISIBLE
            } else {
                images.visibility = View.GONE
            }


            // These three are reset on every bind, so a reused row always shows the bottom bar and
            // actions icon and hides the top icon.
            bottomLayout.visibility = View.VISIBLE
            actions.visibility = View.VISIBLE
            top.visibility = View.GONE

            // The bottom layout gets the whole moment to render its own part.
            bottomLayout.setCircleMoment(moment)

        }
    }

}

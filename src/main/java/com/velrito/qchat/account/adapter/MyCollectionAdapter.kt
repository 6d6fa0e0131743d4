/*
 * Shows saved collection entries, each holding a chat message, a circle moment or a viContent
 * item, chosen by type code 0, 1 or 2. Every row inflates the same layout. Binding shows the child
 * views that fit the content and hides the others. `onBindViewHolder` hands the item to
 * `ViewHolder.bind`, which formats the time and dispatches by type. Messages are dispatched again
 * on their own type to the text, image, video, audio or location setter. Image-like sizes are
 * scaled against `maxSize`.
 */
package com.velrito.qchat.account.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.getDataFormatYYMM
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.common.widget.MyVideoView
import com.velrito.qchat.component.NineGridLayout
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.voiceimg.model.VIContentModel
import kotlin.math.max
import kotlin.math.min

class MyCollectionAdapter(context: Context) : BaseAdapter<CollectionModel, MyCollectionAdapter.ViewHolder>() {
    private var searchText: String = ""
    /**
     * Upper bound in pixels for a media view's side, computed once at construction. Example: if
     * `getWidth` returns 1080 and `dp2Px` returns 90 for 30dp, `maxSize` is 990.
     */
    private val maxSize: Int = DeviceUtils.getWidth() - DeviceUtils.dp2Px(context, 30F)

    fun setSearchText(searchText: String) {
        this.searchText = searchText
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_collection, parent, false)
        return ViewHolder(view)
    }

    /**
     * Returning the collection type gives each type its own recycled holder pool, even though
     * `onCreateViewHolder` ignores `viewType` and inflates one layout for all.
     */
    override fun getItemViewType(position: Int) = getItem(position).type

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val time: TextView = itemView.findViewById(R.id.time)
        val audio: AudioPlayerView = itemView.findViewById(R.id.audio)
        val image: ImageView = itemView.findViewById(R.id.image)
        val voice: MyVideoView = itemView.findViewById(R.id.voice)
        val text: TextView = itemView.findViewById(R.id.text)
        val images: NineGridLayout = itemView.findViewById(R.id.images)
        val video: ViewGroup = itemView.findViewById(R.id.video_layout)
        private val videoCover: ImageView = itemView.findViewById(R.id.video_cover)

        fun bind(collectionModel: CollectionModel) {
            // The time is set for every type before the type switch runs.
            time.text = collectionModel.createdTime.getDataFormatYYMM()
            when (collectionModel.type) {
                0 -> {
                    // The sender's profile arrives through the `FriendLoader` callback, which sets
                    // the avatar and name. `bind(message)` runs right after `load` is called and
                    // does not depend on when that callback fires.
                    collectionModel.message?.let { message ->
                        FriendLoader().load(message.sender, {
                            // Anonymous messages ignore the loaded profile and show a built-in
                            // avatar and a fixed anonymous label.
                            if (message.anonymous) {
                                avatar.setImageResource(R.mipmap.ic_anonymous_avatar)
                            } else {
                                avatar.loadForAvatar(it.avatar)
                            }
                            name.text = if (message.anonymous) {
                                "匿名"
                            } else {
                                it.displayName
                            }
                        })
                        bind(message)
                    }
                }

                // Type 1 binds a moment and type 2 a viContent item. A null payload or any other
                // type code updates only the time.
                1 -> {
                    if (collectionModel.moment != null) {
                        bind(collectionModel.moment!!)
                    }
                }

                2 -> {
                    if (collectionModel.viContent != null) {
                        setViContent(collectionModel.viContent!!)
                    }
                }
            }
        }

        fun bind(message: MessageModel) {
            // Message type codes are 0 for text, 1 for image, 2 for video, 3 for audio and 4 for
            // location. Any other code leaves the media views as they were.
            when (message.type) {
                0 -> setText(message.content)
                2 -> setVideo(message)
                1 -> setImage(message)
                3 -> setAudio(message)
                4 -> setLocation(message)
            }
        }

        /**
         * Unlike the message setters, a moment can show several parts at once. Its text, first
         * audio, first video cover and image grid each appear only when present.
         */
        fun bind(moment: CircleMomentModel) {
            text.visibility = if (moment.text.isNotEmpty()) {
                text.text = moment.text
                View.VISIBLE
            } else {
                View.GONE
            }

            // Only the first audio and the first video are used, and later entries are ignored.
            audio.visibility = if (!moment.audios.isNullOrEmpty()) {
                audio.setMessage(moment.audios!![0])
                View.VISIBLE
            } else {
                View.GONE
            }

            video.visibility = if (!moment.videos.isNullOrEmpty()) {
                videoCover.loadImage(moment.videos!![0].image)
                View.VISIBLE
            } else {
                View.GONE
            }

            images.visibility = if (!moment.images.isNullOrEmpty()) {
                images.setImageData(moment.images!!)
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        /**
         * Every media view is hidden, so a recycled row shows no media from an earlier item.
         */
        fun setText(content: String?) {
            text.visibility = View.VISIBLE
            audio.visibility = View.GONE
            image.visibility = View.GONE
            voice.visibility = View.GONE
            images.visibility = View.GONE
            video.visibility = View.GONE
            text.text = content
        }

        fun setAudio(message: MessageModel) {
            // The text view serves as a caption for the audio's text. It is shown only when that
            // text is non-null, so an empty string still shows an empty view.
            text.visibility = if (message.media.audio.text == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
            audio.visibility = View.VISIBLE
            image.visibility = View.GONE
            images.visibility = View.GONE
            voice.visibility = View.GONE
            video.visibility = View.GONE
            text.text = message.media.audio.text
            audio.setMessage(message)
        }

        fun setImage(message: MessageModel) {
            val layoutParams = image.layoutParams

            var width = message.media.image.width
            var height = message.media.image.height

            // A missing dimension of 0 falls back to `maxSize`, which also keeps the divisions
            // below from dividing by zero. Example: width 0 and height 300 become `maxSize` by 300
            // before scaling.
            if (width == 0) {
                width = maxSize
            }

            if (height == 0) {
                height = maxSize
            }

            // The longer side is capped at maxSize and the other side keeps the aspect ratio. With
            // maxSize 1000 and a 2000x1000 image, width = 1000 and height = min(1000,
            // 1000*1000/2000 = 500) = 500. With 400x200, width = 400 and height =
            // min(1000, 200) = 200.
            if (width >= height) {
                layoutParams.width = min(maxSize, width)
                layoutParams.height = min(maxSize, (layoutParams.width * height) / width)
            } else {
                layoutParams.height = min(maxSize, height)
                layoutParams.width = min(maxSize, (width * layoutParams.height) / height)
            }

            text.visibility = View.GONE
            audio.visibility = View.GONE
            voice.visibility = View.GONE
            images.visibility = View.GONE
            video.visibility = View.GONE
            image.visibility = View.VISIBLE
            image.loadImage(message.media.image.cellUri)
        }

        fun setLocation(message: MessageModel) {
            // Sizing comes from the message's image dimensions with the same scaling as
            // `setImage`, but the picture loaded is the location's cell image.
            val layoutParams = image.layoutParams
            var width = message.media.image.width
            var height = message.media.image.height

            if (width == 0) {
                width = maxSize
            }

            if (height == 0) {
                height = maxSize
            }

            if (width >= height) {
                layoutParams.width = min(maxSize, width)
                layoutParams.height = min(maxSize, (layoutParams.width * height) / width)
            } else {
                layoutParams.height = min(maxSize, height)
                layoutParams.width = min(maxSize, (width * layoutParams.height) / height)
            }

            text.visibility = View.GONE
            audio.visibility = View.GONE
            voice.visibility = View.GONE
            images.visibility = View.GONE
            video.visibility = View.GONE
            image.visibility = View.VISIBLE

            image.loadImage(message.media.location.cellUri)
        }

        fun setVideo(message: MessageModel) {
            val layoutParams = image.layoutParams

            var width = message.media.video.width
            var height = message.media.video.height

            if (width == 0) {
                width = maxSize
            }

            if (height == 0) {
                height = maxSize
            }

            if (width >= height) {
                layoutParams.width = min(maxSize, width)
                layoutParams.height = max(maxSize, (layoutParams.width * height) / width)
            } else {
                layoutParams.height = min(maxSize, height)
                layoutParams.width = max(maxSize, (width * layoutParams.height) / height)
            }

            // The `video` group is hidden along with the others, and `voice` alone is shown. It
            // receives the message and loads the video's cell picture as its thumbnail.
            text.visibility = View.GONE
            audio.visibility = View.GONE
            image.visibility = View.GONE
            images.visibility = View.GONE
            video.visibility = View.GONE
            voice.visibility = View.VISIBLE
            voice.setVideoData(message)
            voice.videoThumb.loadImage(message.media.video.cellUri)
        }

        /**
         * Follows the same steps as `setVideo`, except that the item's own width and height feed
         * the sizing and `voice` takes the item and its image as the thumbnail.
         */
        fun setViContent(viContent: VIContentModel) {
            val layoutParams = image.layoutParams
            var width = viContent.width
            var height = viContent.height

            if (width == 0) {
                width = maxSize
            }

            if (height == 0) {
                height = maxSize
            }

            if (width >= height) {
                layoutParams.width = min(maxSize, width)
                layoutParams.height = max(maxSize, (layoutParams.width * height) / width)
            } else {
                layoutParams.height = min(maxSize, height)
                layoutParams.width = max(maxSize, (width * layoutParams.height) / height)
            }

            text.visibility = View.GONE
            audio.visibility = View.GONE
            images.visibility = View.GONE
            image.visibility = View.GONE
            video.visibility = View.GONE
            voice.visibility = View.VISIBLE
            voice.setVideoData(viContent)
            voice.videoThumb.loadImage(viContent.image)
        }
    }
}

/*
 * Shows media items in a single-selection grid in which each position but the last becomes a
 * thumbnail cell and the last position becomes a plain text row. A photo cell reports its item to
 * the optional `clicking` callback when tapped. `bind` decides, from `imageOnly` and the item's
 * type and length, whether a video badge, a duration label and a `cover` overlay appear.
 */
package com.velrito.qchat.photo

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.photo.model.PhotoModel

/**
 * `imageOnly` is read each time a cell binds, so changing it only affects cells bound afterwards.
 */
class SingleSelectPhotoAdapter(
    var imageOnly: Boolean,
    var clicking: ((PhotoModel) -> Unit)? = null
) : BaseAdapter<PhotoModel, RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_PHOTO = 0
        private const val TYPE_FOOTER = 1
    }

    /**
     * Only the last position is the footer, so a list of N items has N-1 photo cells; with a
     * single item, that item is shown only as the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_PHOTO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_FOOTER)
            FooterHolder(inflater.inflate(R.layout.item_list_photo_footer, parent, false))
        else
            PhotoHolder(inflater.inflate(R.layout.item_list_photo, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer layout's root view is cast to a TextView and shows the last item's
        // `displayName` instead of its image.
        if (getItemViewType(position) == TYPE_FOOTER) {
            (holder.itemView as TextView).text = getItem(position).displayName
        } else {
            (holder as PhotoHolder).bind(getItem(position))
        }
    }

    /**
     * Declared `inner` so it can read the adapter's `clicking`, `imageOnly` and `getItem`.
     */
    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image = itemView.findViewById<ImageView>(com.velrito.share.R.id.image)
        private val play = itemView.findViewById<ImageView>(R.id.play)
        private val check = itemView.findViewById<TextView>(R.id.check)
        private val cover = itemView.findViewById<View>(R.id.cover)
        private val duration = itemView.findViewById<TextView>(R.id.duration)

        init {
            // The listener is set once per holder and looks up `adapterPosition` at tap time, so a
            // recycled holder reports the item it currently shows. It does not check whether
            // `cover` is visible.
            itemView.setOnClickListener {
                clicking?.invoke(getItem(adapterPosition))
            }
        }

        fun bind(photo: PhotoModel) {
            image.loadForGrid(photo.data)
            // The selection mark stays hidden because picking one item finishes the choice at
            // once.
            check.visibility = View.GONE
            if (photo.isVideo) {
                // Integer division truncates: 10999 ms gives 10 and stays uncovered, while 11000
                // ms gives 11 and is covered.
                val ds = photo.duration / 1000
                play.visibility = View.VISIBLE
                duration.visibility = View.VISIBLE
                duration.text = "${ds}s"
                cover.visibility = if (imageOnly || ds > 10) View.VISIBLE else View.GONE
            } else {
                play.visibility = View.GONE
                duration.visibility = View.GONE
                // A still image is covered only when it is a gif and the picker is in image-only
                // mode.
                cover.visibility = if (imageOnly && photo.extension == "gif") View.VISIBLE else View.GONE
            }
        }
    }

    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

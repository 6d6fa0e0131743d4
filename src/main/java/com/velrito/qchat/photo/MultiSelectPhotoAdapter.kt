/*
 * Supplies a grid of photos and videos whose last row is a footer, with selection state kept in a
 * shared PhotoViewModel. Photo cells show a numbered check for selected items. Tapping the check
 * asks the view model to select the item and then rebinds the cell, while tapping the image hands
 * the item to the clicking callback. imageOnly and videoStill decide which videos can be picked
 * and whether they show a check.
 */
package com.velrito.qchat.photo

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel

class MultiSelectPhotoAdapter(
    val viewModel: PhotoViewModel,
    val imageOnly: Boolean = false,
    val videoStill: Boolean = false,
    var clicking: ((PhotoModel) -> Unit)? = null
) : BaseAdapter<PhotoModel, RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_PHOTO = 0
        private const val TYPE_FOOTER = 1
    }

    /**
     * The last position is always the footer; with itemCount 5, positions 0 to 3 are photos and
     * position 4 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1) {
            return TYPE_FOOTER
        } else {
            return TYPE_PHOTO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_FOOTER) {
            val view = inflater.inflate(R.layout.item_list_photo_footer, parent, false)
            return FooterHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_list_photo, parent, false)
            return PhotoHolder(view)
        }
    }

    /**
     * The footer text is the displayName of the model at the footer position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            (holder.itemView as TextView).text = getItem(position).displayName
        } else {
            (holder as PhotoHolder).bind(getItem(position))
        }
    }

    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image = itemView.findViewById<ImageView>(R.id.image)
        val play = itemView.findViewById<ImageView>(R.id.play)
        private val check = itemView.findViewById<TextView>(R.id.check)
        private val cover = itemView.findViewById<View>(R.id.cover)
        private val duration = itemView.findViewById<TextView>(R.id.duration)

        /**
         * The listeners are set once per holder and read adapterPosition at click time, so they
         * keep targeting the right item after the holder is recycled.
         */
        init {
            image.setOnClickListener {
                it.repeatClickLock()
                clicking?.invoke(getItem(adapterPosition))
            }
            // When select returns false, a toast reports the limit; the cell is rebound in every
            // case so the check matches the view model.
            check.setOnClickListener {
                if (!viewModel.select(getItem(adapterPosition))) {
                    Toast.makeText(it.context, "超过最大可选数量", Toast.LENGTH_SHORT)
                        .show()
                }
                notifyItemChanged(adapterPosition)
            }
        }

        fun bind(photo: PhotoModel) {
            image.loadForGrid(photo.data)
            if (photo.isVideo) {
                // Duration is in milliseconds and is truncated to whole seconds, so 10999 gives 10
                // and stays selectable, while 11000 gives 11 and is covered.
                val duration = photo.duration / 1000
                play.visibility = View.VISIBLE
                this.duration.visibility = View.VISIBLE
                this.duration.text = "${duration}s"
                // 超过10秒的视频, 或仅允许图片且不允许视频截图时, 不可选
                if (duration > 10 || (imageOnly && !videoStill)) {
                    cover.visibility = View.VISIBLE
                    check.visibility = View.GONE
                } else {
                    cover.visibility = View.GONE
                    check.visibility = if (imageOnly) View.GONE else View.VISIBLE
                }
            } else {
                // Photos always show a check and never a cover.
                play.visibility = View.GONE
                duration.visibility = View.GONE
                cover.visibility = View.GONE
                check.visibility = View.VISIBLE
            }
            // The check text is the 1-based selection order from the view model, so index 0 shows
            // 1; unselected cells have their text cleared.
            check.isSelected = viewModel.has(photo)
            check.text = if (check.isSelected) "${viewModel.index(photo) + 1}" else null
        }

    }

    /**
     * Holds no views of its own; onBindViewHolder casts its itemView to TextView.
     */
    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}

/*
 * Shows photos and videos from a PhotoViewModel in a RecyclerView grid, with the last item drawn
 * as a text footer. getItemViewType gives the last position the footer type, and
 * onCreateViewHolder and onBindViewHolder act on that type. Selection state lives in the shared
 * view model: tapping a check mark calls model.select and then refreshes rows so that bind
 * re-reads model.has.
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
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel

/**
 * imageOnly hides the check mark on video cells, so they cannot be selected here; listener is read
 * at tap time and may be null.
 */
class PhotoAdapter(val model: PhotoViewModel,
                   val imageOnly: Boolean = false,
                   var listener: OnItemClickListener?) : BaseAdapter<PhotoModel, RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_PHOTO = 0
        private const val TYPE_FOOTER = 1
    }

    // The last item is shown as the footer
    override fun getItemViewType(position: Int): Int {
        // Example: with 10 items, positions 0 to 8 are photo cells and position 9 is the footer,
        // so a list of one item shows only the footer.
        return if (position != itemCount - 1) TYPE_PHOTO else TYPE_FOOTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return when (viewType) {
            TYPE_FOOTER -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_photo_footer, parent, false)
                FooterHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_photo, parent, false)
                PhotoHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_FOOTER -> {
                (holder.itemView as TextView).text = getItem(position).displayName
            }
            else -> {
                holder as PhotoHolder
                holder.bind(getItem(position))
            }

        }
    }

    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val play: ImageView = itemView.findViewById(R.id.play)
        private val check: TextView = itemView.findViewById(R.id.check)

        init {
            itemView.setOnClickListener {
                listener?.onClick(it, adapterPosition)
            }

            check.setOnClickListener {
                // In single-select mode, refresh the previously selected photo
                if (model.getMaxSelectCount() == 1) {
                    model.getSingleSelectedPhoto()?.let {
                        if (-1 != items.indexOf(it)) notifyItemChanged(items.indexOf(it))
                    }
                }
                // When select returns false, a short toast is shown, and the row is still
                // refreshed below.
                if (!model.select(getItem(adapterPosition))) {
                    Toast.makeText(it.context, "超过最大可选数量", Toast.LENGTH_SHORT).show()
                }
                notifyItemChanged(adapterPosition)
            }
        }

        fun bind(photo: PhotoModel) {
            image.loadForGrid(photo.data)
            play.visibility = if (photo.isVideo) View.VISIBLE else View.GONE
            check.visibility = if (imageOnly && photo.isVideo) View.GONE else View.VISIBLE
            check.isSelected = model.has(photo)
        }
    }

    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/*
 * RecyclerView adapter for a strip of picked photos and videos. Each cell shows a rounded
 * thumbnail and shows a play icon only for videos. The selected item gets a yellow border and
 * every other item a white one. A tap is reported through the click lambda with the tapped model,
 * and the adapter does not change the selection itself. setSelect only records an index and does
 * not notify, so callers must refresh the list for the border change to appear.
 */
package com.velrito.qchat.photo

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.photo.model.PhotoModel

class PreviewSelectPhotoAdapter(val click: (photo: PhotoModel) -> Unit) :
        BaseAdapter<PhotoModel, PreviewSelectPhotoAdapter.ViewHolder>() {

    /**
     * -1 means no item is highlighted. setSelect also produces -1 when the model is not in items,
     * because indexOf returns -1 in that case.
     */
    private var selectIndex = -1

    fun getSelect() = selectIndex

    fun setSelect(select: PhotoModel) {
        selectIndex = items.indexOf(select)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_preview_photo_to_select_photo, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position), position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image: RoundedImageView
        private val playVideo: ImageView

        init {
            image = itemView.findViewById(R.id.image)
            playVideo = itemView.findViewById(R.id.play_video)
            image.setOnClickListener {
                // adapterPosition is read when the tap happens rather than captured at bind time,
                // so the reported item follows the holder's current position.
                if (adapterPosition != RecyclerView.NO_POSITION) click(getItem(adapterPosition))
            }
        }

        fun bind(photoModel: PhotoModel, position: Int) {
            image.loadImage(photoModel.data!!)
            if (photoModel.isVideo)
                playVideo.visibility = View.VISIBLE
            else
                playVideo.visibility = View.GONE

            // The position is compared with the stored index rather than comparing models, so the
            // highlight stays on that slot even if items later shifts.
            if (selectIndex == position)
                image.borderColor = ContextCompat.getColor(image.context, R.color.yellow)
            else
                image.borderColor = ContextCompat.getColor(image.context, R.color.white)
        }
    }
}

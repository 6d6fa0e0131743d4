/*
 * A RecyclerView adapter for photo and video thumbnails whose selection state lives in the
 * PhotoViewModel, not in the adapter. A tap asks the view model to select the item, and binding
 * reads has and index back from it to show a 1-based order number. The tapped row is rebound after
 * every tap, so its badge always matches what the view model holds.
 */
package com.velrito.qchat.camera

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel

class CameraCaptureAdapter(val viewModel: PhotoViewModel) :
        BaseAdapter<PhotoModel, CameraCaptureAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_camera_capture, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The image id comes from the share module's R, the others from the app's R.
         */
        private val image = itemView.findViewById<ImageView>(com.velrito.share.R.id.image)

        private val play = itemView.findViewById<ImageView>(R.id.play)

        private val check = itemView.findViewById<TextView>(R.id.check)

        init {

            itemView.setOnClickListener {
                // A false result from select shows a "maximum selectable count exceeded" toast.
                if (!viewModel.select(getItem(adapterPosition))) {
                    Toast.makeText(it.context, "超过最大可选数量", Toast.LENGTH_SHORT).show()
                }
                // Runs even when select fails, so the row is redrawn from the view model's current
                // state.
                notifyItemChanged(adapterPosition)
            }
        }


        fun bind(photo: PhotoModel) {
            image.loadImage(photo.data, 100, 100)
            play.visibility = if (photo.isVideo) View.VISIBLE else View.GONE
            check.apply {
                if (viewModel.has(photo)) {
                    // Index 0 is shown as "1".
                    text = (viewModel.index(photo) + 1).toString()
                    isSelected = true
                } else {
                    // Clearing the text and flag stops a recycled holder from keeping an earlier
                    // photo's number.
                    text = null
                    isSelected = false
                }
            }
        }
    }
}

/*
 * A RecyclerView adapter listing captured frames straight from in-memory bitmaps, reusing the
 * camera capture item layout, with a play badge shown only for video entries.
 */
package com.velrito.qchat.camera

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter

class CaptureAdapter : BaseAdapter<CaptureModel, CaptureAdapter.CaptureHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CaptureHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_camera_capture, parent, false)
        return CaptureHolder(view)
    }

    override fun onBindViewHolder(holder: CaptureHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class CaptureHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image = itemView.findViewById<RoundedImageView>(com.velrito.share.R.id.image)

        private val play = itemView.findViewById<ImageView>(R.id.play)

        init {

            itemView.setOnClickListener {
            }
        }


        fun bind(capture: CaptureModel) {
            // The bitmap is set as is, with no loading or resizing step, so its size is whatever
            // the CaptureModel holds.
            image.setImageBitmap(capture.bitmap)
            play.visibility = if (capture.video) View.VISIBLE else View.GONE
        }
    }
}

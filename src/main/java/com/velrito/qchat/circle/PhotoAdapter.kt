/*
 * Grid adapter of MomentPublishActivity: holds the picked photos (PhotoModel) and the camera
 * shots (String paths) in one list, shows each as a thumbnail and hands the item to remove when
 * its delete button is tapped.
 */
package com.velrito.qchat.circle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.photo.model.PhotoModel

class PhotoAdapter(val remove: (Any) -> Unit) : BaseAdapter<Any, PhotoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_moment_publish_photo, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val delete: View = itemView.findViewById(R.id.delete)

        init {
            delete.setOnClickListener {
                // NO_POSITION while the row is being removed; a second tap then does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) remove(getItem(adapterPosition))
            }
        }

        fun bind(item: Any) {
            image.loadForGrid(if (item is PhotoModel) item.data else item as String)
        }
    }
}

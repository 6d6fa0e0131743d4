/*
 * Lists photo folders in a RecyclerView, each row showing a thumbnail and the folder name with its
 * combined image and video count. A row tap looks up the folder at the holder's current position
 * and passes it to the optional clicking callback.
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
import com.velrito.qchat.photo.model.PhotoFolderModel

/**
 * clicking is read at tap time, so it can be set or replaced after the adapter is attached, and
 * taps do nothing while it is null.
 */
class PhotoFolderAdapter(var clicking: ((model: PhotoFolderModel) -> Unit)? = null) : BaseAdapter<PhotoFolderModel, PhotoFolderAdapter.FolderHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_photo_folder, parent, false)
        return FolderHolder(view)
    }

    override fun onBindViewHolder(holder: FolderHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val image: ImageView = itemView.findViewById(R.id.photo)
        private val name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener { clicking?.invoke(getItem(adapterPosition)) }
        }

        fun bind(folder: PhotoFolderModel) {
            image.loadForGrid(folder.data)
            // Example: a folder named Camera with 12 images and 3 videos shows as "Camera (15)".
            name.text = "${folder.displayName} (${folder.imageCount + folder.videoCount})"
        }

    }
}

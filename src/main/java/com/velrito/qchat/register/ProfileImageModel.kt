/*
 * Wraps an image path in a new PhotoView at construction: values starting with http are loaded
 * through ImageLoader, and others are opened as local file URIs.
 */
package com.velrito.qchat.register

import android.content.Context
import android.net.Uri

import com.github.chrisbanes.photoview.PhotoView
import com.velrito.qchat.common.util.ImageLoader

import java.io.File

class ProfileImageModel(context: Context, var path: String) {

    var imageView = PhotoView(context)

    init {
        if (path.toLowerCase().startsWith("http")) {
            ImageLoader.loadImage(imageView, path)
        } else
            imageView.setImageURI(Uri.fromFile(File(path)))
    }
}

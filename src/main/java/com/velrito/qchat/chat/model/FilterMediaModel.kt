/*
 * Adapts a MediaModel for the gallery pager and records the image filter chosen for it. isVideo
 * checks the media type, and both the image and video paths return filePath, while the thumbnail
 * comes from coverPath.
 */
package com.velrito.qchat.chat.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velrito.qchat.gallery.gallerypager.IGalleryPagerModel
import com.velrito.qchat.voiceimg.ImageFilterType
import java.lang.ref.WeakReference

class FilterMediaModel() : MediaModel(), IGalleryPagerModel {

    override fun isVideo(): Boolean {
        return type == MediaType.VIDEO
    }

    override fun getImagePath(): String = filePath

    override fun getThumbnailPath(): String = coverPath

    override fun getVideoPath(): String = filePath

    /**
     * A new model starts with no filter applied.
     */
    var chooseFilterType = ImageFilterType.NONE

    /**
     * Copies fields one by one; ext and identifer are taken from the source model's own values.
     */
    constructor(model: MediaModel) : this() {
        coverPath = model.coverPath
        filePath = model.filePath
        coverPath = model.coverPath
        audioPath = model.audioPath
        width = model.width
        height = model.height
        type = model.type
        note = model.note
        duration = model.duration
        isOrigin = model.isOrigin
        ext = model.ext
        identifer = model.identifer
        fileSize = model.fileSize
        latitude = model.latitude
        longitude = model.longitude
    }

    /**
     * The preview is decoded only once, on first access, at a quarter of the width and height
     * (inSampleSize 4). Only a weak reference is kept, so get() may later return null, and it is
     * also null if the file cannot be decoded.
     */
    val preview by lazy {
        val options = BitmapFactory.Options()
        options.inSampleSize = 4
        val bitmap = BitmapFactory.decodeFile(filePath, options)
        WeakReference(bitmap)
    }
}

/*
 * Builds MediaModel objects for outgoing chat media: still and animated images, videos, audio
 * clips and locations. Each builder fills in the type code, dimensions, duration or note, and file
 * size in kilobytes. Image and video builders write their output to fresh paths from
 * tempPathForExt, while audio keeps the caller's file. When the source file is missing, the
 * file-based builders return a blank MediaModel() instead of throwing, so callers must check for
 * that.
 */
package com.velrito.qchat.manager.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.otaliastudios.cameraview.CameraUtils
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.common.ext
import com.velrito.qchat.common.hasFile
import com.velrito.qchat.common.save
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.L
import com.velrito.qchat.photo.model.PhotoModel
import java.io.File

object MediaFactory {

    /**
     * When origin is true, the original bytes are copied unchanged and only the cover is
     * re-encoded. When it is false, the image is decoded with DeviceUtils.height passed as both
     * size limits and re-encoded at quality 90.
     */
    fun createForImage(photo: PhotoModel, origin: Boolean): MediaModel {
        val file = File(photo.data)
        if (!file.exists()) {
            return MediaModel()
        }
        return MediaModel().apply {
            // Throws if the photo has no extension.
            ext = photo.extension!!
            width = photo.width
            height = photo.height
            // type 2: gif, type 1: still image
            type = if (ext.equals("gif", true)) {
                2
            } else {
                1
            }
            filePath = tempPathForExt(ext)
            // Gifs are copied byte for byte because a Bitmap holds a single frame, so re-encoding
            // would lose the animation.
            if (type == 2) {
                file.copyTo(File(filePath), true)
            } else {
                coverPath = tempPathForExt(ext)
                val bitmap = if (origin) {
                    CameraUtils.decodeBitmap(file.readBytes(), 0, 0).also {
                        // Quality 20 keeps the cover small, for use as a preview.
                        it.save(coverPath, 20, false)
                        file.copyTo(File(filePath), true)
                    }
                } else {
                    val size = DeviceUtils.height
                    CameraUtils.decodeBitmap(file.readBytes(), size, size).also {
                        it.save(coverPath, 20, false)
                        it.save(filePath, 90, false)
                    }
                }
                // The photo's own dimensions win when they are positive; otherwise the decoded
                // bitmap supplies them.
                if (width <= 0) {
                    width = bitmap.width
                }
                if (height <= 0) {
                    height = bitmap.height
                }
                // Recycled only after both saves, since the bitmap cannot be drawn or saved
                // afterwards.
                bitmap.recycle()
            }
            this.isOrigin = origin
            // Integer division: a 1500-byte file gives 1 and anything under 1024 bytes gives 0.
            fileSize = (File(filePath).length() / 1024).toInt()
            L.d(msg = "图片大小: ${fileSize}kb")
        }
    }

    fun createForImage(path: String): MediaModel {
        // If ext() yields null, this block is skipped and the blank model at the end is returned.
        path.ext()?.let { ext ->
            if (path.isEmpty() || !path.hasFile() || ext.isEmpty()) {
                return MediaModel()
            }
            // Decoded even for gifs, so that width and height can be read.
            val bitmap = CameraUtils.decodeBitmap(File(path).readBytes(), 0, 0)
            return MediaModel().apply {
                this.ext = ext
                width = bitmap.width
                height = bitmap.height
                // type 2: gif, type 1: still image
                type = if (this.ext.equals("gif", true)) {
                    2
                } else {
                    1
                }
                filePath = tempPathForExt(this.ext)
                if (type == 2) {
                    File(path).copyTo(File(filePath), true)
                } else {
                    coverPath = tempPathForExt(this.ext)
                    bitmap.save(coverPath, 20, false)
                    bitmap.save(filePath, 90)
                }
                isOrigin = false
                fileSize = (File(filePath).length() / 1024).toInt()
                L.d(msg = "图片大小: ${fileSize}kb")
            }
        }
        return MediaModel()
    }

    fun createForVideo(path: String, duration: Long? = null): MediaModel {
        if (path.isEmpty() || !path.hasFile()) {
            return MediaModel()
        }
        val file = File(path)
        val mmr = MediaMetadataRetriever()
        val bitmap: Bitmap
        val videoDuration: Float
        // The finally block releases the retriever even when setDataSource or extraction throws,
        // and the exception still reaches the caller.
        try {
            mmr.setDataSource(path)
            // Asks for the sync frame closest to 1 microsecond, which gives an early frame for the
            // cover.
            bitmap = mmr.getFrameAtTime(1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            // Milliseconds become seconds: 2500 gives 2.5.
            videoDuration = if (duration != null) {
                duration.toFloat() / 1000f
            } else {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong() / 1000f
            }
        } finally {
            mmr.release()
        }
        return MediaModel().apply {
            // The copy is always named with mp4, whatever the source's extension.
            ext = "mp4"
            coverPath = tempPathForExt("jpg")
            filePath = tempPathForExt(ext)
            width = bitmap.width
            height = bitmap.height
            // type 3: video
            type = 3
            this.duration = videoDuration
            // Measured on the source before copying, which gives the same length because the copy
            // is byte for byte.
            fileSize = (file.length() / 1024).toInt()

            bitmap.save(coverPath, 60)
            file.copyTo(File(filePath), true)
            L.d(msg = "视频大小: ${fileSize}kb")
        }
    }

    fun createForAudio(file: File, text: String?, duration: Long): MediaModel {
        if (!file.exists()) {
            return MediaModel()
        }
        return MediaModel().apply {
            ext = "amr"
            // No copy is made, so the model points at the caller's file.
            filePath = file.absolutePath
            // type 4: audio
            type = 4
            this.note = text
            this.duration = duration.toFloat() / 1000f
            fileSize = (file.length() / 1024).toInt()
            L.d(msg = "音频大小: ${fileSize}kb 录音长度: ${this.duration}s")
        }
    }

    /**
     * No existence check is done. With a null bitmap, width and height fall back to 1 and nothing
     * is written to filePath.
     */
    fun createForLocation(name: String?, bitmap: Bitmap?, latitude: Double, longitude: Double): MediaModel {
        return MediaModel().apply {
            ext = "jpg"
            filePath = tempPathForExt(ext)
            // type 5: location
            type = 5
            this.note = name
            this.width = bitmap?.width ?: 1
            this.height = bitmap?.height ?: 1
            this.latitude = latitude
            this.longitude = longitude
            L.d(msg = "地理位置: $latitude, $longitude")
            if (bitmap != null) {
                bitmap.save(filePath, 90)
            }
        }
    }
}

/*
 * Resolves media for chat messages and voice-image content to local files, downloading through one
 * shared FileDownloader only when no local copy exists. Each prepare method first checks for an
 * existing file and, if found, reports it at once on the calling thread. Otherwise it downloads on
 * a background thread, copies the result over the target path, deletes the downloaded file and
 * reports on the UI thread. Completion gets true with the local path, or false with null.
 */
package com.velrito.qchat.manager.media

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.haveOrigin
import com.velrito.qchat.chat.model.originPath
import com.velrito.qchat.common.fileId
import com.velrito.qchat.common.hasFile
import com.velrito.qchat.common.tempPathForName
import com.velrito.qchat.common.util.L
import com.velrito.qchat.network.download.FileDownloader
import com.velrito.qchat.voiceimg.model.VIContentModel
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MediaDownloader {
    /**
     * Holds the single instance; the object is initialised on first access to INSTANCE.
     */
    private object Singleton {
        val value = MediaDownloader()
    }

    companion object {
        private const val TAG = "MediaDownloader"
        val INSTANCE : MediaDownloader = Singleton.value
        private const val MEDIA_URL = "http://203.0.113.10:3000/filesystem/"
    }

    /**
     * Shared by every method here, so all downloads go through one FileDownloader.
     */
    private val downloader = FileDownloader()

    /**
     * Passes straight through to the downloader, so progress and completion are called on whatever
     * thread it uses.
     */
    fun downloadMedia(url : String, progress : ((Int) -> Unit)?, completion : (File?, String?) -> Unit) {
        downloader.download(url, progress, completion)
    }

    fun prepareMessage(message : MessageModel, completion : ((Boolean, String?) -> Unit)?) {
        // An existing original file short-circuits the download, and completion runs synchronously
        // here rather than on the UI thread.
        if (message.haveOrigin) {
            completion?.invoke(true, message.originPath)
            return
        }

        val url = message.url
        // Null and empty URLs are both treated as "nothing to fetch" and reported as failure.
        if (url.isNullOrEmpty()) {
            completion?.invoke(false, null)
            return
        }

        doAsync {
            downloader.download(url, {progress ->
                L.i(TAG, "url: $url, progress: $progress")
                // Progress is stored on the message's callback so observers of the message can
                // show it.
                message.callback.netProgress = progress
            }, {file, localFileId ->
                if (file != null) {
                    // Overwrite is true, so a partial or stale file at originPath is replaced.
                    file.copyTo(File(message.originPath), true)
                    file.delete()
                    uiThread {
                        completion?.invoke(true, message.originPath)
                    }
                } else 
                    uiThread {
                        completion?.invoke(false, null)
                    }
            })
        }
    }

    /**
     * Picks the URL and extension by mediaType, then caches the download in a temp path named from
     * the URL's fileId and extension.
     */
    fun prepareMedia(media : VIContentModel, mediaType : Int, completion : ((Boolean, String?) -> Unit)?) {
        var fileUrl : String? = null
        var ext : String? = null
        // For example, mediaType 3 uses media.video with "mp4", giving "<fileId>.mp4"; any type
        // other than 3 or 4 uses the image with the model's own ext.
        when (mediaType) {
            3 -> {
                fileUrl = media.video
                ext = "mp4"
            }
            4 -> {
                fileUrl = media.audio
                ext = "amr"
            }
            else -> {
                fileUrl = media.image
                ext = media.ext
            }
        }
        val fileId = fileUrl?.fileId()
        L.i(TAG, "fileId: $fileId")
        // Fails if the chosen field was null or empty, or if no fileId could be derived from it.
        if (fileId.isNullOrEmpty() || fileUrl.isNullOrEmpty()) {
            completion?.invoke(false, null)
            return
        }

        val filePath = "$fileId.$ext".tempPathForName()
        // A file already at the temp path is reused, so repeated calls for the same fileId
        // download once.
        if (filePath.hasFile()) {
            completion?.invoke(true, filePath)
            return
        }

        doAsync {
            // The non-null assertion relies on the emptiness check above.
            downloader.download(fileUrl!!, {progress ->
                L.i(TAG, "fileUrl: $fileUrl, progress: $progress")
            }, {file, localFileId ->
                if (file != null) {
                    file.copyTo(File(filePath), true)
                    file.delete()
                    uiThread {
                        completion?.invoke(true, filePath)
                    }
                } else
                    uiThread {
                        completion?.invoke(false, null)
                    }
            })
        }
    }

    /**
     * Follows the same selection, caching and download steps as prepareMedia.
     */
    fun prepareVoiceimg(voiceimg : VIContentModel, mediaType : Int, completion : ((Boolean, String?) -> Unit)?) {
        var fileUrl : String? = null
        var ext : String? = null
        when (mediaType) {
            3 -> {
                fileUrl = voiceimg.video
                ext = "mp4"
            }
            4 -> {
                fileUrl = voiceimg.audio
                ext = "amr"
            }
            else -> {
                fileUrl = voiceimg.image
                ext = voiceimg.ext
            }
        }
        val fileId = fileUrl?.fileId()
        L.i(TAG, "fileId: $fileId")
        if (fileId.isNullOrEmpty() || fileUrl.isNullOrEmpty()) {
            completion?.invoke(false, null)
            return
        }

        val filePath = "$fileId.$ext".tempPathForName()
        if (filePath.hasFile()) {
            completion?.invoke(true, filePath)
            return
        }

        doAsync {
            downloader.download(fileUrl!!, {progress ->
                L.i(TAG, "fileUrl: $fileUrl, progress: $progress")
            }, {file, localFileId ->
                if (file != null) {
                    file.copyTo(File(filePath), true)
                    file.delete()
                    uiThread {
                        completion?.invoke(true, filePath)
                    }
                } else
                    uiThread {
                        completion?.invoke(false, null)
                    }
            })
        }
    }
}

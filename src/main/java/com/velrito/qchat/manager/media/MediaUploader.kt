/*
 * Uploads local media files through one shared FileUploader and turns each server reply into an
 * UploadResultModel. The file-level uploadMedia parses the JSON reply as an ApiResponse and passes
 * a result on only when the status is 200 and data is present. The MessageModel and MediaModel
 * variants call it on a background thread for the cover, audio and main files in turn. Their
 * callbacks record each download URL, and each variant then reports one overall success flag.
 */
package com.velrito.qchat.manager.media

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.coverPath
import com.velrito.qchat.chat.model.originPath
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.common.hasFile
import com.velrito.qchat.network.http.ApiResponse
import com.velrito.qchat.network.http.response.UploadResultModel
import com.velrito.qchat.network.upload.FileUploader
import java.io.File
import org.jetbrains.anko.doAsync

class MediaUploader {

    companion object {
        val INSTANCE: MediaUploader = Singleton.value
    }

    // Holder for the shared instance
    private object Singleton {
        val value: MediaUploader = MediaUploader()
    }

    private val uploader = FileUploader()

    fun uploadMedia(file: File,
                    progress: ((Int) -> Unit)?,
                    completion: (UploadResultModel?, String?) -> Unit) {
        // A null or empty body fails with the uploader's error, or with the fixed fallback text
        // when that error is null too.
        uploader.upload(file, progress) { result, error ->
            if (result.isNullOrEmpty()) {
                completion(null, error ?: "服务器错误，请稍后重试")
                return@upload
            }
            val response = GsonParser.fromJson<ApiResponse<UploadResultModel>>(result,
                    object : TypeToken<ApiResponse<UploadResultModel>>() {})
            // A parse failure or any status other than 200 fails with the uploader's error, which
            // may be null here.
            if (response == null || response.status != 200) {
                completion(null, error)
                return@upload
            }
            response.data?.let { url ->
                completion(url, error)
            } ?: completion(null, error)
        }
    }

    fun uploadMessage(message: MessageModel, completion: (Boolean) -> Unit) {
        doAsync {
            // Starts true so that messages without a cover don't fail; only a cover upload that
            // returns null clears it.
            var coverSuccess = true
            var coverUrl: String? = null

            if (message.type == 2 && message.coverPath.hasFile()) {
                uploadMedia(File(message.coverPath), null) { result, _ ->
                    result?.let { coverUrl = it.downloadUrl } ?: let { coverSuccess = false }
                }
            }

            var originUrl: String? = null

            if (message.originPath.hasFile()) {
                // Progress from the main file upload is written straight to the message callback;
                // the cover upload reports none.
                uploadMedia(File(message.originPath), { progress ->
                    message.callback.netProgress = progress
                }) { result, _ ->
                    result?.let { originUrl = it.downloadUrl }
                }
            }

            // Reads values the callbacks wrote, so those callbacks must have run before this
            // point. The main URL is always required; the cover counts only when its upload was
            // tried.
            if (coverSuccess && !originUrl.isNullOrEmpty()) {
                message.url = originUrl
                // Stays null when no cover was uploaded.
                message.describe4 = coverUrl
                message.callback.netProgress = 100
                completion(true)
            } else {
                message.callback.netProgress = 0
                completion(false)
            }
        }
    }

    fun uploadMedia(media: MediaModel, completion: (Boolean, String, String?, String?, MediaModel) -> Unit) {
        doAsync {
            var coverSuccess = true
            var audioSuccess = true
            var coverUrl: String? = null
            var audioUrl: String? = null
            var originUrl: String? = null

            if (media.type == 3) {
                uploadMedia(File(media.coverPath), null) { result, _ ->
                    result?.let { coverUrl = it.downloadUrl } ?: let { coverSuccess = false }
                }
            }

            // With type 4 and no audioPath, the main file is uploaded twice, once as the audio and
            // once as the original.
            if (media.type == 4 || media.audioPath.isNotEmpty()) {
                uploadMedia(File(if (media.audioPath.isNotEmpty()) media.audioPath else media.filePath), null) { result, _ ->
                    result?.let { audioUrl = it.downloadUrl } ?: let { audioSuccess = false }
                }
            }

            uploadMedia(File(media.filePath), null) { result, _ ->
                result?.let { originUrl = it.downloadUrl }
            }

            if (coverSuccess && audioSuccess && !originUrl.isNullOrEmpty()) {
                // The non-null assertion is covered by the isNullOrEmpty check above. On failure
                // the callback gets an empty URL and nulls, along with the same media object.
                completion(true, originUrl!!, coverUrl, audioUrl, media)
            } else {
                completion(false, "", null, null, media)
            }
        }
    }
}

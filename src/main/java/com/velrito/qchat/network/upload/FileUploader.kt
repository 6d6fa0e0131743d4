/*
 * Uploads one file as a multipart form POST and reports upload progress and the final outcome
 * through callbacks. The file becomes an octet-stream part named "file", which is wrapped in
 * ProgressRequestBody so each write turns bytes sent into a percentage. The request runs
 * synchronously with execute(), so the calling thread blocks until the server answers or the call
 * fails. Each call of completion carries either the response text or a user-facing error message,
 * and the other argument is null.
 */
package com.velrito.qchat.network.upload

import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.account.urlProvider
import com.velrito.qchat.network.OkHttpFactory
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class FileUploader {

    companion object {
        private const val TAG = "FileUploader"
    }

    fun upload(file: File, progress: ((progress: Int) -> Unit)?, completion: (jsonString: String?, errMsg: String?) -> Unit) {
        val mediaType = MediaType.parse("application/octet-stream")
        val fileBody = RequestBody.create(mediaType, file)
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, fileBody).build()
        val requestProgress = ProgressRequestBody(requestBody) { written, total ->
            val progressInt = (written * 100 / total)
            L.i(TAG, "$progressInt%, $written/$total")
            if (progress != null) {
                progress(progressInt.toInt())
            }
        }
        // The extension is compared without regard to case, so "PNG" and "Jpeg" also count as
        // images.
        val isImage = "png".equals(file.extension, true) || "jpg".equals(file.extension, true) || "jpeg".equals(file.extension, true)
        // The same 0 or 1 value is sent as both the isThumb and the isOriginal query parameter.
        val type = if (isImage) 1 else 0
        val url = urlProvider.getUploadUri()
        // When no upload address is available, the method reports an error and returns before
        // building or sending any request.
        if (url.isNullOrEmpty()) {
            completion(null, "服务器地址获取失败")
            return
        }
        val request = Request.Builder().url("$url/filesystem/upload?isThumb=$type&isOriginal=$type")
            .post(requestProgress).build()
        try {
            val response = OkHttpFactory.get().newCall(request).execute()
            if (response.isSuccessful && response.body() != null) {
                val jsonString = response.body()!!.string()
                L.i(TAG, jsonString)
                completion(jsonString, null)
            } else {
                // A failed response's body is closed without being read, and only a successful one
                // is read as text.
                response.body()?.close()
                completion(null, "服务器错误，请稍后重试")
            }
        } catch (e: Exception) {
            L.e(TAG, e.localizedMessage ?: "")
            completion(null, "网络错误，请检查您的网络设置")
        }
    }
}

package com.velrito.qchat.network.download

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.fileId
import com.velrito.qchat.common.util.L
import com.velrito.qchat.network.OkHttpFactory
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Plain GET of a media URL into a new file under the app's cache dir. The caller moves the file
 * where it belongs and deletes it.
 */
class FileDownloader {

    companion object {
        private const val TAG = "FileDownloader"
        private const val DIR_NAME = "download"
    }

    /**
     * Blocks the calling thread, so it must run off the main thread. progress gets 0..100 while
     * the body is read (only when the length is known). completion runs once, with the downloaded
     * file and the URL's file id (its last path segment, lower-cased), or with null and null.
     */
    fun download(url: String, progress: ((Int) -> Unit)?, completion: (File?, String?) -> Unit) {
        val dir = File(QChatApplication.INSTANCE.cacheDir, DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val target = File(dir, UUID.randomUUID().toString())
        val succeeded = try {
            fetch(url, target, progress)
        } catch (e: Exception) {
            L.e(TAG, e.localizedMessage ?: "")
            false
        }
        if (!succeeded) {
            target.delete()
            completion(null, null)
            return
        }
        completion(target, url.fileId())
    }

    private fun fetch(url: String, target: File, progress: ((Int) -> Unit)?): Boolean {
        val request = Request.Builder().url(url).get().build()
        OkHttpFactory.get().newCall(request).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                L.e(TAG, "$url: HTTP ${response.code()}")
                return false
            }
            val total = body.contentLength()
            var written = 0L
            var lastPercent = -1
            body.byteStream().use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        if (total > 0 && progress != null) {
                            val percent = (written * 100 / total).toInt()
                            // Reported only when the whole percent changes.
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(percent)
                            }
                        }
                    }
                }
            }
        }
        return true
    }
}

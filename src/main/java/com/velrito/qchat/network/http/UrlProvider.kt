package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import io.reactivex.disposables.CompositeDisposable

/**
 * Per-account source of the server hosts that are handed out by load balancers: the WebSocket
 * address (tcp-cluster/load-balancing) and the upload host.
 */
class UrlProvider(private val id: String) {

    companion object {
        private const val TAG = "UrlProvider"
    }

    private val compositeDisposable = CompositeDisposable()

    /**
     * Kept after the first successful answer; uploads of this account reuse it.
     */
    @Volatile
    private var uploadUri: String? = null

    /**
     * Asks the balancer for this account's socket host and passes `wss://{domain}:{port}` to
     * completion on the main thread. Nothing is passed when the answer is missing or incomplete;
     * the next connect attempt asks again.
     */
    fun getSocketUri(completion: (String) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getSocketUrl(id) { result ->
            val uri = result?.getWSS()
            if (uri == null) {
                L.e(TAG, "socket address unavailable")
            } else {
                completion(uri)
            }
        }
        compositeDisposable.add(disposable)
    }

    /**
     * The upload host base (without /filesystem), or null when the balancer cannot be reached.
     * Blocks on the first call, so call it off the main thread, as FileUploader does.
     */
    fun getUploadUri(): String? {
        uploadUri?.let { return it }
        try {
            val response = ApiHelper.INSTANCE.service.getUploadUrl().execute()
            val json = response.body()?.string()
            if (response.isSuccessful && json != null) {
                L.i("[HTTP]", json)
                val uri = ApiResponse.fromJsonObject(json, String::class.java)?.data
                if (!uri.isNullOrEmpty()) {
                    uploadUri = uri.trimEnd('/')
                }
            }
        } catch (e: Exception) {
            L.e(TAG, e.localizedMessage ?: "")
        }
        return uploadUri
    }

    fun deinit() {
        compositeDisposable.dispose()
    }
}

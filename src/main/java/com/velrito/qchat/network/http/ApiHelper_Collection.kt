/*
 * Sends the current account's collection list to the server, following the same steps as the other
 * ApiHelper calls. The call executes synchronously on an io thread, its body is parsed with
 * ApiResponse.fromJsonObject, and completion runs on the main thread. Failures map to
 * RESPONSE_ERROR, ENCODE_ERROR or NETWORK_ERROR and reach completion as NOT_REACHED with that
 * error's description.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.network.http.request.BackupListParameter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Every path returns a Disposable, including the early error path, so the caller can always
 * dispose the result.
 */
fun ApiHelper.update(collections: List<CollectionModel>, completion: (ApiResult, String?) -> Unit): Disposable {

    // With no current account the request is not sent and completion reports an error.
    val uid = accountManager.currentAccount?.phone
        ?: return Single.error<String>(ApiThrowable(ApiError.UNKNOWN))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}) { completion(ApiResult.NOT_REACHED, ApiError.UNKNOWN.description()) }
    // The named argument puts the list into the collections parameter, whereas the blocker backup
    // passes its list positionally.
    val parameter = BackupListParameter(collections = collections)

    val call = service.updateCollections(uid, parameter)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)

    return Single.create<ApiResponse<String>> { emitter ->
        try {
            val response = call.execute()
            // An unsuccessful HTTP status returns early with RESPONSE_ERROR, so the body is never
            // parsed.
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }

            response.body()?.let {
                val body = it.string()
                L.i("[HTTP]", body)

                ApiResponse.fromJsonObject(body, String::class.java)?.let {
                    res -> emitter.onSuccess(res)
                } ?: let {
                    emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                }
            } ?: let {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
        completion(it?.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
    }) {
        L.e("[HTTP]", it.localizedMessage ?: "")

        // Errors from outside this pipeline have no ApiError and are reported as UNKNOWN.
        val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
        completion(ApiResult.NOT_REACHED, error?.description())
    }
}

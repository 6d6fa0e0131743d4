/*
 * Uploads the blocker list for the current account as a backup, using the same steps as the other
 * ApiHelper calls. The call is executed synchronously on an io thread and its body is parsed with
 * ApiResponse.fromJsonObject. Completion then runs on the main thread, receiving NOT_REACHED and
 * an ApiError description on failure.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.other.BlockerModel
import com.velrito.qchat.network.http.request.BackupListParameter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun ApiHelper.backupBlocker(blockers: List<BlockerModel>, completion: (ApiResult, String?) -> Unit) {

    // Without a current account the uid falls back to an empty string and the request is still
    // sent.
    val uid = accountManager.currentAccount?.phone ?: ""
    // The blockers are passed as the first constructor argument of the shared backup parameter
    // type.
    val parameter = BackupListParameter(blockers)

    val call = service.backupBlockers(uid, parameter)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)

    // The Disposable from subscribe is not returned, so the caller has no handle to cancel the
    // request or suppress completion.
    Single.create<ApiResponse<String>> { emitter ->
        try {
            val response = call.execute()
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
        // Only the result and status description are reported, and the response data is not passed
        // on.
        completion(it?.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
    }) {
        L.e("[HTTP]", it.localizedMessage ?: "")

        val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
        completion(ApiResult.NOT_REACHED, error?.description())
    }


}

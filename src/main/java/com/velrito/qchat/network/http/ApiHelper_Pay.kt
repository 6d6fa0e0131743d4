/*
 * Requests payment details for one order and returns the parsed PayModel to a completion callback
 * on the Android main thread. The call runs synchronously on the IO scheduler inside a Single.
 * Exceptions map to NETWORK_ERROR, a failed status or missing body to RESPONSE_ERROR, and an
 * unparsable body to ENCODE_ERROR.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.pay.model.PayModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * completion gets the result, the PayModel (or null) and an error description. The returned
 * Disposable cancels delivery of the callback.
 */
fun ApiHelper.pay(orderId: String, completion: (ApiResult, PayModel?, String?) -> Unit): Disposable {
    val call = service.pay(orderId)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<PayModel>> { emitter ->
        try {
            // Blocking execute, made safe for the UI by subscribeOn(Schedulers.io()).
            val result = call.execute()
            val isSuccessful = (result?.isSuccessful) ?: false
            if (isSuccessful) {
                val body = result.body()
                if (null != body) {
                    val resultText = body.string()
                    L.i("[HTTP]", resultText)
                    // The data field is parsed as a single JSON object into PayModel.
                    val apiResponse = ApiResponse.fromJsonObject(resultText, PayModel::class.java)
                    if (null != apiResponse) {
                        emitter.onSuccess(apiResponse)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { apiResponse ->
                val model = apiResponse.data as PayModel?
                val error = ApiError.Companion.createError(apiResponse.status)
                // A missing apiResult falls back to NOT_REACHED.
                val result = apiResponse.apiResult ?: ApiResult.NOT_REACHED

                completion(result, model, error?.description())
            }, Consumer { throwable ->
                L.e("[HTTP]", throwable.localizedMessage ?: "")
                // Only ApiThrowable keeps its own error; any other throwable is reported as
                // UNKNOWN.
                val error: ApiError? = if (throwable is ApiThrowable) throwable.error else ApiError.UNKNOWN
                val result = ApiResult.NOT_REACHED

                completion(result, null, error?.description())
            })
}

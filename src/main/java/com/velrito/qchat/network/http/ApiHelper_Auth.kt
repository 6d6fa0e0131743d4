/*
 * Fetches, sets up and deletes an Alipay authorization for an id, and every function follows the
 * same steps. The call is built and its URL logged on the caller's thread. It is then executed
 * synchronously inside a Single subscribed on the io scheduler, and the body is parsed with
 * ApiResponse.fromJsonObject. Results are observed on the Android main thread and handed to
 * completion: a parsed response gives its apiResult and status description, while any failure
 * gives NOT_REACHED with the description of the mapped ApiError. Each function returns the
 * Disposable so the caller can stop completion from running.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.common.util.L
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Completion receives the result, the data string from the parsed response and an optional
 * message.
 */
fun ApiHelper.getAlipayAuth(id: String, completion: (ApiResult, String?, String?) -> Unit): Disposable {
    val call = service.getAlipayAuth(id)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)

    return Single.create<ApiResponse<String>> { emitter ->
        try {
            // execute blocks until the response arrives, and subscribeOn below keeps this work off
            // the main thread.
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                // tryOnError drops the error if the subscriber has already disposed, instead of
                // forwarding it to the RxJava global error handler.
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                // Returning here keeps a failed response away from the body parsing below, so only
                // one terminal event is emitted.
                return@create
            }

            response.body()?.let {
                val body = it.string()
                L.i("[HTTP]", body)

                // A body that fromJsonObject cannot turn into an ApiResponse becomes ENCODE_ERROR,
                // and an absent body becomes RESPONSE_ERROR.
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
            // Any exception thrown while executing the call or reading its body is reported as
            // NETWORK_ERROR.
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
        // The message is the description of whatever ApiError.createError derives from the
        // response status, or null when it yields none.
        completion(it?.apiResult ?: ApiResult.NOT_REACHED, it.data, ApiError.createError(it.status)?.description())
    }) {
        L.e("[HTTP]", it.localizedMessage ?: "")

        // Throwables not raised by this pipeline carry no ApiError, so they are reported as
        // UNKNOWN.
        val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
        completion(ApiResult.NOT_REACHED, null, error?.description())
    }
}

/**
 * code may be null and is passed to the service unchanged, and a successful response carries the
 * resulting AccountModel.
 */
fun ApiHelper.setupAlipayAuth(id: String, code: String?, completion: (ApiResult, AccountModel?, String?) -> Unit): Disposable {
    val call = service.setupAlipayAuth(id, code)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)

    return Single.create<ApiResponse<AccountModel>> { emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }

            response.body()?.let {
                val body = it.string()
                L.i("[HTTP]", body)

                ApiResponse.fromJsonObject(body, AccountModel::class.java)?.let {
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
        completion(it?.apiResult ?: ApiResult.NOT_REACHED, it.data, ApiError.createError(it.status)?.description())
    }) {
        L.e("[HTTP]", it.localizedMessage ?: "")

        val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
        completion(ApiResult.NOT_REACHED, null, error?.description())
    }
}

fun ApiHelper.deleteAlipayAuth(id: String, completion: (ApiResult, String?) -> Unit): Disposable {
    val call = service.deleteAlipayAuth(id)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)

    return Single.create<ApiResponse<String>> { emitter ->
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
        // Unlike the other two functions, this one drops the response data and passes on only the
        // result and message.
        completion(it?.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
    }) {
        L.e("[HTTP]", it.localizedMessage ?: "")

        val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
        completion(ApiResult.NOT_REACHED, error?.description())
    }
}

/*
 * Wraps the Retrofit `ApiService` in one shared helper that runs a prepared `Call` off the main
 * thread and reports the outcome to a Kotlin callback. Each request method builds a `Single` that
 * executes the call synchronously on the IO scheduler, then switches to the Android main thread to
 * invoke the completion. `request` hands back the raw body text or an error message. The reified
 * helpers decode the body into `ApiResponse` and map every failure to an `ApiError`.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.network.OkHttpFactory
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The private constructor means the only instance is the one built by `Singleton` and exposed as
 * `INSTANCE`.
 */
class ApiHelper private constructor() {

    /**
     * Built once in `init` from the Retrofit instance and never reassigned.
     */
    internal val service: ApiService

    init {
        // Retrofit tries converters in the order added, so scalars handle `String` and primitive
        // types before Gson would try to parse them as JSON.
        val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(OkHttpFactory.get())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        service = retrofit.create(ApiService::class.java)
    }

    /**
     * Returns the subscription's `Disposable`; disposing it before the result arrives stops
     * `completion` from being called.
     */
    fun request(call: Call<ResponseBody>, completion: (data: String?, message: String?) -> Unit): Disposable {
        L.i(TAG, "${call.request().url()}")
        // `call.execute()` blocks, which is why the `Single` subscribes on `Schedulers.io()` and
        // observes on the main thread.
        return Single.create<String> { emitter ->
            try {
                val response = call.execute()
                // A non-2xx status such as 404 makes `isSuccessful` false and yields the fixed
                // server-error message rather than the body.
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        // `string()` consumes the body stream, so the text is read once and reused
                        // for both the log and the emitter.
                        val json = it.string()
                        L.i(TAG, json)
                        emitter.onSuccess(json)
                    } ?: kotlin.run {
                        emitter.tryOnError(Throwable("服务器错误，请稍后重试"))
                    }
                } else {
                    emitter.tryOnError(Throwable("服务器错误，请稍后重试"))
                }
            } catch (e: Exception) {
                L.e(TAG, e.localizedMessage ?: "")
                // `tryOnError` drops the error instead of sending it to the global RxJava handler
                // if the subscriber has already disposed.
                emitter.tryOnError(Throwable("网络错误，请检查您的网络设置"))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    completion(it, null)
                }, {
                    // Exactly one of `data` and `message` is non-null in each callback.
                    completion(null, it.localizedMessage)
                })
    }

    /**
     * Same flow as `request`, but it decodes the JSON as an `ApiResponse<T>` using the reified
     * class; a parse result of null becomes `ENCODE_ERROR`.
     */
    private inline fun <reified T> requestObject(call: Call<ResponseBody>,
                                crossinline completion: (data: T?, response: ApiResponse<T>?, error: ApiError?) -> Unit
    ): Disposable {
        L.i(TAG, "${call.request().url()}")
        return Single.create<ApiResponse<T>> { emitter ->
            try {
                val response = call.execute()
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        val json = it.string()
                        L.i(TAG, json)
                        val apiResponse = ApiResponse.fromJsonObject<T>(json, T::class.java)
                        if (apiResponse != null) {
                            emitter.onSuccess(apiResponse)
                        } else {
                            emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                        }
                    } ?: kotlin.run {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (e: Exception) {
                L.e(TAG, e.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Even on transport success, the error is derived from the response's `status`
                    // through `ApiError.createError`, so callers must check it alongside `data`.
                    completion(it.data, it, ApiError.createError(it.status))
                }, {
                    L.e(TAG, it.localizedMessage ?: "")
                    // Errors from the emitter carry their `ApiError`. Anything else, for example a
                    // throwable raised outside the `try`, maps to `UNKNOWN`.
                    completion(null, null, (it as? ApiThrowable)?.error ?: ApiError.UNKNOWN)
                })
    }

    /**
     * Mirrors `requestObject`, but it decodes a JSON list, so `T` is the element type passed to
     * `fromJsonArray`.
     */
    private inline fun <reified T> requestArray(call: Call<ResponseBody>,
                              crossinline completion: (data: List<T>?, response: ApiResponse<List<T>>?, error: ApiError?) -> Unit
    ): Disposable {
        L.i(TAG, "${call.request().url()}")
        return Single.create<ApiResponse<List<T>>> { emitter ->
            try {
                val response = call.execute()
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        val json = it.string()
                        L.i(TAG, json)
                        val apiResponse = ApiResponse.fromJsonArray<T>(json, T::class.java)
                        if (apiResponse != null) {
                            emitter.onSuccess(apiResponse)
                        } else {
                            emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                        }
                    } ?: kotlin.run {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (e: Exception) {
                L.e(TAG, e.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    completion(it.data, it, ApiError.createError(it.status))
                }, {
                    L.e(TAG, it.localizedMessage ?: "")
                    completion(null, null, (it as? ApiThrowable)?.error ?: ApiError.UNKNOWN)
                })
    }

    // Holder for the single shared instance
    private object Singleton {
        /**
         * A nested object is initialised by the JVM once, on first access, so only one `ApiHelper`
         * and one Retrofit client are ever created.
         */
        val value = ApiHelper()
    }

    companion object {
        const val TAG = "[HTTP]"

        /**
         * Reading `INSTANCE` triggers `Singleton`'s initialisation and therefore the Retrofit
         * setup in `init`.
         */
        val INSTANCE = Singleton.value
        /**
         * Relative paths in `ApiService` resolve against this base; Retrofit requires it to end
         * with a slash.
         */
        private const val BASE_URL = "https://http-router.chat-service.example/"
        const val SHARE_URI = "https://www.share-host.example/chat/in-app-share/"
    }

}

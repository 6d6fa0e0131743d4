/*
 * Account requests as extension functions on ApiHelper: send an SMS code, log in, log out,
 * register, and register a token with the server. Each function builds a call from `service`, logs
 * its URL, and wraps a blocking `execute()` in a Single that runs on the io scheduler. That Single
 * reads the body as a string, logs it and parses it with `ApiResponse.fromJsonObject`; failures
 * become an `ApiThrowable` carrying ENCODE_ERROR, RESPONSE_ERROR or NETWORK_ERROR. Results are
 * observed on the Android main thread and passed to the caller's completion, together with a
 * description taken from the response status or error. The returned Disposable lets the caller
 * dispose the subscription so that completion is not delivered after the caller is gone.
 */
package com.velrito.qchat.network.http

import com.google.gson.JsonObject
import com.velrito.push.QchatPushAgent
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.other.DeviceInfo
import com.velrito.qchat.network.http.response.LoginResultModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

// region [ 登录 ]

/**
 * 发送验证码
 */
fun ApiHelper.sendSms(number: String, code: String, completion: (result: ApiResult, description: String?) -> Unit): Disposable {
    // The call is created outside the Single so its URL can be logged right away; it is executed
    // only when the Single is subscribed, which happens immediately below.
    val call = service.sendSms(number, code)
    L.i("[HTTP]", call.request().url().toString())
    var disposable = Single.create<ApiResponse<String>> { emitter ->
        try {
            // `execute()` blocks the current thread, which is why the chain is subscribed on
            // `Schedulers.io()`. Any exception inside this try is reported as NETWORK_ERROR,
            // including one thrown while reading or parsing the body.
            val response = call.execute()
            // Only a successful HTTP status has its body read; any other status goes to the else
            // branch as RESPONSE_ERROR without looking at the body.
            if (response?.isSuccessful == true) {
                response.body()?.run {
                    // `string()` reads the whole body into memory, and the body can be read only
                    // once.
                    val json = string()
                    L.i("[HTTP]", json)
                    // A null result from `fromJsonObject` means the JSON did not decode into an
                    // ApiResponse, and it is reported as ENCODE_ERROR rather than as a network
                    // failure.
                    ApiResponse.fromJsonObject(json, String::class.java)?.let { it1 ->
                        emitter.onSuccess(it1)
                    } ?: let {
                        // 解码错误
                        emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.ENCODE_ERROR))
                    }
                } ?: let {
                    // 未获取到返回数据
                    emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
                }
            } else {
                // `tryOnError` is used instead of `onError` so that an error raised after the
                // caller has disposed is dropped, not routed to RxJava's global error handler.
                emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.NETWORK_ERROR))
        }

    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ response ->
            val data = response.data
            // The server's status is mapped to an ApiError. A null mapping gives a null
            // description, so a successful call normally reaches completion with no description.
            val errorType = ApiError.createError(response.status)
            completion(
                when (response) {
                    // The result comes from the response's own `apiResult`; a missing value falls
                    // back to NOT_REACHED.
                    null -> ApiResult.NOT_REACHED
                    else -> response.apiResult ?: ApiResult.NOT_REACHED
                },
                errorType?.description()
            )
        }, { e ->
            L.e("[HTTP]", e.localizedMessage ?: "")
            // Errors raised by the emitter carry their ApiError, and any other Throwable is
            // labelled UNKNOWN.
            val error = when (e) {
                is ApiThrowable -> e.error
                else -> com.velrito.qchat.network.http.ApiError.UNKNOWN
            }
            // Every failure path reports NOT_REACHED, so the caller tells failure kinds apart only
            // by the description.
            completion(ApiResult.NOT_REACHED, error?.description())
        })
    return disposable
}

/**
 * 登录
 */
fun ApiHelper.login(
    phone: String,
    deviceInfo: String,
    completion: (
        loginResultModel: LoginResultModel?,
        isReach: Boolean,
        description: String?
    ) -> Unit
): Disposable {
    // The login body holds eight integer flags, each set to 1, plus a nested deviceInfo object.
    val jsonObject = JsonObject()
    jsonObject.addProperty("getFriends", 1)
    jsonObject.addProperty("getCircle", 1)
    jsonObject.addProperty("getBackupTransaction", 1)
    jsonObject.addProperty("getCrossAccount", 1)
    jsonObject.addProperty("getMyItemList", 1)
    jsonObject.addProperty("getCount", 1)
    jsonObject.addProperty("getDetail", 1)
    jsonObject.addProperty("getWallet", 1)
    // The device string and the push agent's ROM type string are wrapped in DeviceInfo and turned
    // into a JSON tree, so the field nests as an object instead of an escaped string.
    jsonObject.add("deviceInfo", GsonParser.toJsonTree(DeviceInfo(deviceInfo, QchatPushAgent.INSTANCE.romTypeString)))
    // The JSON text is sent as a UTF-8 JSON request body.
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        jsonObject.toString()
    )
    // The phone is passed to the service separately from the JSON body.
    val call = service.login(phone, body)
    L.i("[HTTP]", call.request().url().toString())
    var disposable = Single.create<ApiResponse<LoginResultModel>> { emitter ->
        try {
            val response = call.execute()
            if (response?.isSuccessful == true) {
                response.body()?.run {
                    val json = string()
                    L.i("[HTTP]", json)
                    // Here the payload decodes into LoginResultModel instead of String.
                    ApiResponse.fromJsonObject(json, LoginResultModel::class.java)?.let {
                        emitter.onSuccess(it)
                    } ?: let {
                        // 解码错误
                        emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.ENCODE_ERROR))
                    }
                } ?: let {
                    // 未获取到返回数据
                    emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.NETWORK_ERROR))
        }

    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ response ->
            val data = response.data as LoginResultModel?
            val errorType = ApiError.createError(response.status)
            // Any parsed response reports `isReach` as true, even when the status maps to an
            // error. The caller must check the description and a possibly null model.
            if (response != null)
                completion(data, true, errorType?.description())
            else
                completion(null, false, errorType?.description())
        }, { e ->
            L.e("[HTTP]", e.localizedMessage ?: "")
            val error = when (e) {
                is ApiThrowable -> e.error
                else -> com.velrito.qchat.network.http.ApiError.UNKNOWN
            }
            // On any error the caller gets no model and `isReach` false, along with the error
            // description.
            completion(null, false, error?.description())
        })
    return disposable
}

/**
 * 登出
 */
fun ApiHelper.logout(deviceId:String, completion: (result: Boolean, description: String?) -> Unit): Disposable {
    // Only the device id is sent; there is no request body.
    val call = service.logout(deviceId)
    L.i("[HTTP]", call.request().url().toString())
    var disposable = Single.create<ApiResponse<String>> { emitter ->
        try {
            val response = call.execute()
            if (response?.isSuccessful == true) {
                response.body()?.run {
                    val json = string()
                    L.i("[HTTP]", json)
                    ApiResponse.fromJsonObject(json, String::class.java)?.let { it1 ->
                        emitter.onSuccess(it1)
                    } ?: let {
                        // 解码错误
                        emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.ENCODE_ERROR))
                    }
                } ?: let {
                    // 未获取到返回数据
                    emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.NETWORK_ERROR))
        }

    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ response ->
            val data = response.data
            val errorType = ApiError.createError(response.status)
            // The callback's Boolean is true only when `apiResult` equals SUCCESSFUL. For example,
            // a missing `apiResult` becomes NOT_REACHED, which yields false.
            completion(
                when (response) {
                    null -> ApiResult.NOT_REACHED
                    else -> response.apiResult ?: ApiResult.NOT_REACHED
                } == ApiResult.SUCCESSFUL,
                errorType?.description()
            )
        }, { e ->
            L.e("[HTTP]", e.localizedMessage ?: "")
            val error = when (e) {
                is ApiThrowable -> e.error
                else -> com.velrito.qchat.network.http.ApiError.UNKNOWN
            }
            // This comparison is constant, so every error path reports false.
            completion(ApiResult.NOT_REACHED == ApiResult.SUCCESSFUL, error?.description())
        })
    return disposable
}

/**
 * 注册
 */
fun ApiHelper.register(
    phone: String,
    name: String,
    avatar: String,
    deviceInfo: String,
    master: String?,
    completion: (result: ApiResult, description: String?) -> Unit
): Disposable {
    // The registration body carries the name, the avatar id under `profilePictureId`, an optional
    // master and the same deviceInfo object as login.
    val jsonObject = JsonObject()
    jsonObject.addProperty("name", name)
    jsonObject.addProperty("profilePictureId", avatar)
    // A null master is stored as JSON null by Gson's `addProperty` instead of being left out of
    // the object.
    jsonObject.addProperty("master", master)
    jsonObject.add("deviceInfo", GsonParser.toJsonTree(DeviceInfo(deviceInfo, QchatPushAgent.INSTANCE.romTypeString)))
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        jsonObject.toString()
    )
    // As in login, the phone travels apart from the JSON body.
    val call = service.register(phone, body)
    L.i("[HTTP]", call.request().url().toString())
    var disposable = Single.create<ApiResponse<String>> { emitter ->
        try {
            val response = call.execute()
            if (response?.isSuccessful == true) {
                response.body()?.run {
                    val json = string()
                    L.i("[HTTP]", json)
                    ApiResponse.fromJsonObject(json, String::class.java)?.let { it1 ->
                        emitter.onSuccess(it1)
                    } ?: let {
                        // 解码错误
                        emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.ENCODE_ERROR))
                    }
                } ?: let {
                    // 未获取到返回数据
                    emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.NETWORK_ERROR))
        }

    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ response ->
            val data = response.data
            val errorType = ApiError.createError(response.status)
            // Completion receives the server's ApiResult directly, or NOT_REACHED when it is
            // absent.
            completion(
                when (response) {
                    null -> ApiResult.NOT_REACHED
                    else -> response.apiResult ?: ApiResult.NOT_REACHED
                },
                errorType?.description()
            )
        }, { e ->
            L.e("[HTTP]", e.localizedMessage ?: "")
            val error = when (e) {
                is ApiThrowable -> e.error
                else -> com.velrito.qchat.network.http.ApiError.UNKNOWN
            }
            // Failures are reported with NOT_REACHED and the mapped error description.
            completion(ApiResult.NOT_REACHED, error?.description())
        })
    return disposable
}

/**
 * 注册给服务器的 token
 */
fun ApiHelper.registerToken(
    phone: String,
    token: String,
    completion: (result: ApiResult, description: String?) -> Unit
): Disposable {
    // Phone and token go straight to the service with no JSON body.
    val call = service.registerToken(phone, token)
    L.i("[HTTP]", call.request().url().toString())
    var disposable = Single.create<ApiResponse<String>> { emitter ->
        try {
            val response = call.execute()
            if (response?.isSuccessful == true) {
                response.body()?.run {
                    val json = string()
                    L.i("[HTTP]", json)
                    // The payload is decoded as a String, and only the wrapper's status and
                    // `apiResult` are used afterwards.
                    ApiResponse.fromJsonObject(json, String::class.java)?.let { it1 ->
                        emitter.onSuccess(it1)
                    } ?: let {
                        // 解码错误
                        emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.ENCODE_ERROR))
                    }
                } ?: let {
                    // 未获取到返回数据
                    emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
                }
            } else {
                // A non-success HTTP status skips the body and reports RESPONSE_ERROR.
                emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(com.velrito.qchat.network.http.ApiError.NETWORK_ERROR))
        }

    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ response ->
            val data = response.data
            // The status-derived description is passed through even when `apiResult` signals
            // success.
            val errorType = ApiError.createError(response.status)
            completion(
                when (response) {
                    null -> ApiResult.NOT_REACHED
                    else -> response.apiResult ?: ApiResult.NOT_REACHED
                },
                errorType?.description()
            )
        }, { e ->
            L.e("[HTTP]", e.localizedMessage ?: "")
            val error = when (e) {
                is ApiThrowable -> e.error
                else -> com.velrito.qchat.network.http.ApiError.UNKNOWN
            }
            // Network, HTTP and decode failures all surface as NOT_REACHED and differ only in
            // their description.
            completion(ApiResult.NOT_REACHED, error?.description())
        })
    return disposable
}
// endregion

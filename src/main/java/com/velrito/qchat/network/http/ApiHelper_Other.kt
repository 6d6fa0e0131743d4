/*
 * Wraps a group of server calls made through ApiHelper.service as extension functions, each of
 * which returns an RxJava Disposable. Every function follows the same path: build the call, log
 * its URL, run it synchronously inside Single.create on the IO scheduler, parse the JSON body into
 * an ApiResponse of the expected payload type, and hand the outcome to the caller's completion
 * lambda on the Android main thread. Failures become ApiThrowable codes: a thrown exception is
 * NETWORK_ERROR, an unparseable body is ENCODE_ERROR, and a non-success response or missing body
 * is RESPONSE_ERROR. The completion runs once per call, on either the success or the error branch,
 * unless the caller disposes the returned handle first, in which case it is never invoked.
 * Functions that report an ApiResult fall back to NOT_REACHED when the response carried none or
 * the call failed.
 */
package com.velrito.qchat.network.http

import android.os.Build

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.chat.model.DescribeURLModel
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.network.http.request.BackupListParameter
import com.velrito.qchat.network.http.response.AuthDeviceResultModel
import com.velrito.qchat.network.http.response.URIResultModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers


/**
 * Requests an upload URL string and passes it to completion; both a failed call and a response
 * whose data field is null arrive as the same null.
 */
fun ApiHelper.getUploadUrl(completion: (String?) -> Unit): Disposable {
    val api = service.getUploadUrl()
    // Reading the URL only inspects the built request; nothing is sent until execute() runs inside
    // the Single.
    L.i("[HTTP]", api.request().url().toString())

    // Single.create runs this block once per subscription, and the subscribe at the end of the
    // chain triggers it at once, so the request starts as soon as the function is called.
    return Single.create<ApiResponse<String>> { emitter ->
        try {
            // execute() blocks its thread, which works here only because
            // subscribeOn(Schedulers.io()) keeps this block off the main thread; any exception it
            // throws lands in the catch below.
            val request = api.execute()
            // A status outside the 2xx range or an absent body skips parsing and falls through to
            // the RESPONSE_ERROR emission.
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only once; the same text is then both logged and parsed.
                    val json = body.string()
                    L.i("[HTTP]", json)
                    // A null from fromJsonObject is treated as a parse failure and reported as
                    // ENCODE_ERROR rather than as a response error.
                    val data = ApiResponse.fromJsonObject(json, String::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    // Leaving after emitting keeps control from reaching the RESPONSE_ERROR line,
                    // which is meant only for the non-success and missing-body cases.
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            // tryOnError, unlike onError, drops the error instead of sending it to the global
            // RxJava error handler when the subscriber has already disposed, so cancelling
            // mid-request does not surface as an undeliverable exception.
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            // The payload was parsed as String above; a null data field
            // passes through as null.
            val result = it.data
            val status = ApiError.createError(it.status)
            completion(result)
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            // Every failure, whatever its ApiError, reaches the caller as the same null.
            completion(null)
        })
}

/**
 * Looks up a socket address for id; completion receives the parsed URIResultModel, or null when
 * the data field is absent or the call fails.
 */
fun ApiHelper.getSocketUrl(id: String, completion: (URIResultModel?) -> Unit): Disposable {
    val api = service.getSocketUrl(id = id)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<URIResultModel>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, URIResultModel::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            // The cast to a nullable type lets a missing data field pass through as null instead
            // of throwing a cast exception.
            val result = it.data as URIResultModel?
            val status = ApiError.createError(it.status)
            completion(result)
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            completion(null)
        })
}

/**
 * Sends the device UUID to the server and reports the response's ApiResult together with the login
 * flag taken from the payload.
 */
fun ApiHelper.authDevice(id: String, completion: (result: ApiResult, login: Boolean?) -> Unit): Disposable {
    val api = service.authDevice(deviceUUID = id)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<AuthDeviceResultModel>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, AuthDeviceResultModel::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val result = it.data as AuthDeviceResultModel?
            val status = ApiError.createError(it.status)
            val isBanned = it.apiResult
            // Example: a response whose apiResult is null and whose data holds login = true yields
            // (NOT_REACHED, true); a response with no data yields a null login.
            completion(isBanned ?: ApiResult.NOT_REACHED, result?.login)
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            // Network, response and parse failures all collapse to NOT_REACHED with a null login,
            // so callers see the same pair for each of them.
            completion(ApiResult.NOT_REACHED, null)
        })
}

/**
 * Requests a share token for targetId and turns it into a full share link; type is forwarded to
 * the server as isOpen and also selects the link format.
 */
fun ApiHelper.createShareUrl(targetId: String, sender: String, type: Int, completion: (result: ApiResult,
                                                                                      url: String?,
                                                                                      err: String?) -> Unit): Disposable {
    val api = service.createShareUrl(targetId = targetId, sender = sender, isOpen = type)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<String>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, String::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val result = it.data
            val status = ApiError.createError(it.status)
            val isBanned = it.apiResult
            // The let runs only for a non-null token, so a missing data field gives a null url
            // instead of a link ending in the text null. Example: token k9 with targetId 555 gives
            // the share prefix followed by k9?phone=555 when type is 2, and just k9 for any other
            // type.
            val url = result?.let { t ->
                when (type) {
                    // type 2 links also carry the target's phone number
                    2 -> {
                        "https://www.share-host.example/app/in-app-share/$t?phone=$targetId"
                    }
                    else -> {
                        "https://www.share-host.example/app/in-app-share/$t"
                    }
                }
            }
            // The last argument is the description of the ApiError built from the response status,
            // and it is null whenever createError returns null.
            completion(isBanned ?: ApiResult.NOT_REACHED, url, status?.description())
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            // Any throwable that is not an ApiThrowable, including ones raised outside the create
            // block, is described as UNKNOWN.
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            completion(ApiResult.NOT_REACHED, null, err?.description())
        })
}

/**
 * Submits user feedback with content, contact details and image references, filling in the sender
 * name, app version and device description itself.
 */
fun ApiHelper.feedback(content: String,
                       contact: String,
                       qq: String,
                       images: List<String>,
                       completion: (result: ApiResult, err: String?) -> Unit): Disposable {
    // When no account is signed in, a fixed default name is sent instead of the account name.
    val userName = accountManager.currentAccount?.name ?: "Android用户"
    val version = DeviceUtils.getVersionName(QChatApplication.INSTANCE)
    // Joins manufacturer and model with a single space; for example, manufacturer M and model N1
    // give M N1.
    val deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
    // os is sent empty and platform fixed at 1, while the OS release comes from
    // Build.VERSION.RELEASE.
    val api = service.feedback(name = userName, detail = content, contact = contact, qq = qq, version = version,
            osVersion = Build.VERSION.RELEASE, os = "", model = deviceName,
            images = images, platform = 1)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<String>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, String::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val result = it.data
            val status = ApiError.createError(it.status)
            val isBanned = it.apiResult
            // Only the ApiResult and the status description are reported; the payload itself is
            // not passed on.
            completion(isBanned ?: ApiResult.NOT_REACHED, status?.description())
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            completion(ApiResult.NOT_REACHED, err?.description())
        })
}

/**
 * Sends pinCode to email under the current account's name, falling back to the same default name
 * as feedback when no account is signed in.
 */
fun ApiHelper.emailPinCode(pinCode: String, email: String, completion: (result: ApiResult, err: String?) -> Unit): Disposable {
    val userName = accountManager.currentAccount?.name ?: "Android用户"
    val api = service.emailPinCode(pinCode = pinCode, email = email, username = userName)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<String>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, String::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val result = it.data
            val status = ApiError.createError(it.status)
            val isBanned = it.apiResult
            completion(isBanned ?: ApiResult.NOT_REACHED, status?.description())
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            completion(ApiResult.NOT_REACHED, err?.description())
        })
}

/**
 * Asks the server to describe link; completion receives the parsed DescribeURLModel, or null when
 * the data field is absent or the call fails.
 */
fun ApiHelper.parseLink(link: String, completion: (result: ApiResult, url: DescribeURLModel?, err: String?) -> Unit): Disposable {
    val api = service.parseLink(url = link)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<DescribeURLModel>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, DescribeURLModel::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val result = it.data as DescribeURLModel?
            val status = ApiError.createError(it.status)
            val isBanned = it.apiResult
            // The model and the status description are passed on together, so a caller can receive
            // a non-null model alongside a status description.
            completion(isBanned ?: ApiResult.NOT_REACHED, result, status?.description())
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            completion(ApiResult.NOT_REACHED, null, err?.description())
        })
}

/**
 * Updates uid's privacy setting on the server; the flag travels in a BackupListParameter where
 * only extendPrivacy is given and every other constructor argument keeps its default.
 */
fun ApiHelper.setUserPrivacy(uid: String, privacy: Boolean, completion: (result: ApiResult, err: String?) -> Unit): Disposable {
    val parameter = BackupListParameter(extendPrivacy = privacy)
    val api = service.setUserPrivacy(userId = uid, setting = parameter)
    L.i("[HTTP]", api.request().url().toString())

    return Single.create<ApiResponse<String>> { emitter ->
        try {
            val request = api.execute()
            if (null != request && request.isSuccessful) {
                val body = request.body()
                if (null != body) {
                    val json = body.string()
                    L.i("[HTTP]", json)
                    val data = ApiResponse.fromJsonObject(json, String::class.java)
                    if (data != null) {
                        emitter.onSuccess(data)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                    return@create
                }
            }
            emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (err: Exception) {
            L.e("[HTTP]", err.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            val result = it.data
            val status = ApiError.createError(it.status)
            val isBanned = it.apiResult
            completion(isBanned ?: ApiResult.NOT_REACHED, status?.description())
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val err = when (it) {
                is ApiThrowable -> it.error
                else -> ApiError.UNKNOWN
            }
            // On failure the caller gets NOT_REACHED with the description of the mapped ApiError,
            // the same shape as the other calls that report an ApiResult.
            completion(ApiResult.NOT_REACHED, err?.description())
        })
}

/*
 * Adds friend-related HTTP calls to ApiHelper, and every call follows the same steps. It builds a
 * call from service on the caller's thread and logs its URL. It then wraps a blocking execute() in
 * an RxJava Single that parses the reply through ApiResponse. The Single is subscribed at once, so
 * the request runs on the io scheduler as soon as the function is called, and the completion
 * callback runs on the Android main thread. Every failure (exception, bad status, missing body or
 * null parse result) becomes an ApiThrowable and reaches the callback as ApiResult.NOT_REACHED
 * with no data. The returned Disposable is the caller's only handle for dropping the pending
 * callback.
 */
package com.velrito.qchat.network.http

import com.google.gson.JsonObject
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.common.util.L
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.network.http.response.FriendDetailResultModel
import com.velrito.qchat.network.http.response.FriendResultModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Sends the phone list and filter to service.getFriendsInfo and gives the caller a list of
 * FriendModel parsed from a JSON array. filter defaults to 0 and is passed through unchanged. On
 * success the callback gets the wrapper's apiResult, or NOT_REACHED when that is null, plus
 * response.data. On any failure it gets NOT_REACHED and null.
 */
fun ApiHelper.getFriendsInfo(
    phones: List<String>,
    filter: Int = 0,
    completion: (
        result: ApiResult,
        friends: List<FriendModel>?
    ) -> Unit
): Disposable {
    // The call is built and its URL read on the caller's thread, before any scheduler switch. Only
    // execute() inside the Single touches the network.
    val call = service.getFriendsInfo(phones, filter)
    val url = call.request().url().toString()
    // The URL is logged before the request runs, so it appears in the log even when execute()
    // later fails.
    L.i("[HTTP]", url)
    // Each path below reaches exactly one of onSuccess or tryOnError. tryOnError is used so that
    // an error raised after the subscriber has disposed is dropped instead of going to RxJava's
    // global error handler.
    return Single.create<ApiResponse<List<FriendModel>>> { emitter ->
            try {
                // execute() blocks the current thread until the reply arrives. This is why the
                // chain subscribes on Schedulers.io() and not on the caller's thread.
                val response = call.execute()
                // isSuccessful is true only for 2xx codes, so a 404 or 500 skips parsing and goes
                // to RESPONSE_ERROR in the else branch. The ?. combined with == true treats a null
                // response as unsuccessful too.
                if (response?.isSuccessful == true) {
                    // The outer elvis fires only when body() is null. The inner block always ends
                    // in Unit from onSuccess or the Boolean from tryOnError, never null, so a
                    // parse failure never falls through to RESPONSE_ERROR.
                    response.body()?.let { body ->
                        val result = body.string()
                        // string() reads the whole body into memory and consumes it, so the text
                        // is kept in result and reused for both logging and parsing.
                        L.i("[HTTP]", result)
                        // A null result from fromJsonArray becomes ENCODE_ERROR. If the parser
                        // throws instead, the catch below reports NETWORK_ERROR, not ENCODE_ERROR.
                        val friendModel = ApiResponse.fromJsonArray(result, FriendModel::class.java)
                        friendModel?.let {
                            // The whole ApiResponse wrapper is emitted, not just its data; the
                            // subscriber unwraps it on the main thread.
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                // Any Exception thrown inside the try, whether from the request, from reading the
                // body or from parsing, lands here and becomes NETWORK_ERROR. A null message is
                // logged as empty text.
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                // A wrapper whose apiResult is null is reported as NOT_REACHED even when data is
                // non-null.
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, response.data)
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                // The caller cannot tell failure kinds apart here: every error path ends in
                // NOT_REACHED with a null list.
                completion.invoke(ApiResult.NOT_REACHED, null)
            })
}

/**
 * Fetches every friend for uid as a list of FriendResultModel. It takes the same request, parse
 * and callback steps as getFriendsInfo; only the endpoint and the element class given to
 * fromJsonArray differ.
 */
fun ApiHelper.getAllFriends(
    uid: String,
    completion: (
        result: ApiResult,
        friends: List<FriendResultModel>?
    ) -> Unit
): Disposable {
    val call = service.getAllFriends(uid)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<List<FriendResultModel>>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        // Elements are parsed as FriendResultModel rather than FriendModel, so
                        // callers receive the result model type directly.
                        val friendModel = ApiResponse.fromJsonArray(result, FriendResultModel::class.java)
                        friendModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, response.data)
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                completion.invoke(ApiResult.NOT_REACHED, null)
            })
}

/**
 * Removes friend fid and reports the outcome as a message instead of data. The caller's own id is
 * not passed in; it is read from accountManager.
 */
fun ApiHelper.deleteFriend(
    fid: String,
    completion: (
        result: ApiResult,
        msg: String?
    ) -> Unit
): Disposable {
    // uid is the phone of the current account. With no current account, the request still goes out
    // with the literal text "error" as uid.
    val uid = accountManager.currentAccount?.phone ?: "error"
    val call = service.deleteFriend(uid = uid, fid = fid)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<String>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        // The reply is parsed as an object with a String payload. Only the
                        // wrapper's status and apiResult reach the callback; the payload itself is
                        // not passed on.
                        val jsonModel = ApiResponse.fromJsonObject(result, String::class.java)
                        jsonModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                // On success, msg is the description of whatever createError builds from the
                // response status, or null when createError returns null.
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                // On failure, msg is the description of the ApiError carried by the ApiThrowable,
                // or of UNKNOWN for any other throwable. The failure kind therefore reaches the
                // caller through msg, while result is always NOT_REACHED.
                completion.invoke(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * Loads one friend's detail and calls back with three values: result, the personalInfo part of the
 * parsed FriendDetailResultModel, and the error description.
 */
fun ApiHelper.getFriendDetail(
    uid: String,
    completion: (
        result: ApiResult,
        detailModel: FriendDetailModel?,
        msg: String?
    ) -> Unit
): Disposable {
    // The uid parameter is sent to the service as friendId.
    val call = service.getFriendDetail(friendId = uid)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<FriendDetailResultModel>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        val detailResult = ApiResponse.fromJsonObject(result, FriendDetailResultModel::class.java)
                        detailResult?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                // Only personalInfo is handed over. If data is null the detail is null, while
                // result can still be a value other than NOT_REACHED taken from apiResult.
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, response.data?.personalInfo, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                // Failure yields NOT_REACHED, a null detail and the ApiError description.
                completion.invoke(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * Sends a full FriendDetailModel. The target id is taken from the model itself, so detail.id must
 * hold the id of the friend being updated.
 */
fun ApiHelper.updateFriendDetail(
    detail: FriendDetailModel,
    completion: (
        result: ApiResult,
        msg: String?
    ) -> Unit
): Disposable {
    // detail.id becomes uid, and the whole model is also sent as detail.
    val call = service.updateFriendDetail(uid = detail.id, detail = detail)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<String>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        val jsonModel = ApiResponse.fromJsonObject(result, String::class.java)
                        jsonModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                completion.invoke(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * Updates the name and avatar of friend id and reports the outcome through msg.
 */
fun ApiHelper.updateFriendInfo(
    id: String,
    name: String,
    avatar: String?,
    completion: (
        result: ApiResult,
        msg: String?
    ) -> Unit
): Disposable {
    // avatar may be null and is passed to the service as is.
    val call = service.updateFriendInfo(fid = id, username = name, avatar = avatar)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<String>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        val jsonModel = ApiResponse.fromJsonObject(result, String::class.java)
                        jsonModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                completion.invoke(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * Unlike the other calls in this set, builds its own JSON request body instead of handing plain
 * values to the service.
 */
fun ApiHelper.updateSearchMe(
    searchMe: Boolean,
    id: String,
    completion: (
        result: ApiResult,
        msg: String?
    ) -> Unit
): Disposable {
    // The body is a single JSON object whose only key is searchMe, holding the flag as converted
    // by GsonParser.toJsonTree.
    val requestJson = JsonObject().apply {
        add("searchMe", GsonParser.toJsonTree(searchMe))
    }
    // The media type names UTF-8 as the charset, which OkHttp uses when encoding requestJson's
    // text into bytes.
    val requestBody = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        requestJson.toString()
    )
    // id is sent as uid and the prepared body as canSearchMe.
    val call = service.updateSearchMe(uid = id, canSearchMe = requestBody)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<String>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        val jsonModel = ApiResponse.fromJsonObject(result, String::class.java)
                        jsonModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                completion.invoke(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * Sends remark and note for friend fid on behalf of uid. The service receives these by name, but
 * this function takes them in the order remark, note, fid, uid, so positional callers must follow
 * that order.
 */
fun ApiHelper.updateFriendRemark(
    remark: String,
    note: String,
    fid: String,
    uid: String,
    completion: (
        result: ApiResult,
        msg: String?
    ) -> Unit
): Disposable {
    // All four strings go to the service unchanged; nothing here checks them for emptiness.
    val call = service.updateFriendRemark(uid = uid, fid = fid, remark = remark, note = note)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<String>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        val jsonModel = ApiResponse.fromJsonObject(result, String::class.java)
                        jsonModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                completion.invoke(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * Sets the privacy level for friend fid on behalf of uid and reports the outcome through msg.
 */
fun ApiHelper.updateFriendPrivacy(
    privacyLevel: Int,
    fid: String,
    uid: String,
    completion: (
        result: ApiResult,
        msg: String?
    ) -> Unit
): Disposable {
    // privacyLevel is passed on as privacy with no range check here.
    val call = service.updateFriendPrivacy(uid = uid, fid = fid, privacy = privacyLevel)
    val url = call.request().url().toString()
    L.i("[HTTP]", url)
    return Single.create<ApiResponse<String>> { emitter ->
            try {
                val response = call.execute()
                if (response?.isSuccessful == true) {
                    response.body()?.let { body ->
                        val result = body.string()
                        L.i("[HTTP]", result)
                        val jsonModel = ApiResponse.fromJsonObject(result, String::class.java)
                        jsonModel?.let {
                            emitter.onSuccess(it)
                        } ?: emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    } ?: let {
                        emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } catch (exception: Exception) {
                L.e("[HTTP]", exception.localizedMessage ?: "")
                emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val error = ApiError.createError(response.status)
                completion.invoke(response.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, { exception ->
                L.e("[HTTP]", exception.localizedMessage ?: "")
                val error = when (exception) {
                    is ApiThrowable -> {
                        exception.error
                    }
                    else -> ApiError.UNKNOWN
                }
                // As in the other update calls, result alone cannot tell a network failure from an
                // encoding or response failure; only msg differs between them.
                completion.invoke(ApiResult.NOT_REACHED, error?.description())
            })
}

/*
 * Wraps each circle and moment endpoint of service in one RxJava pattern. Build the call, with
 * Gson JSON bodies where needed, and log its URL. Execute it synchronously inside Single.create on
 * the io scheduler and parse the envelope with ApiResponse. Deliver the outcome to a completion
 * callback on the Android main thread. Failures are sorted into RESPONSE_ERROR (non-2xx status or
 * no body), ENCODE_ERROR (the envelope parser returned null) and NETWORK_ERROR (any exception
 * inside the lambda); any other throwable becomes UNKNOWN. The functions differ only in the
 * endpoint, the parsed model type and which fields reach the callback.
 */
package com.velrito.qchat.network.http

import com.google.gson.JsonObject
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentCommentModel
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.network.http.response.CircleStatusResultModel
import com.velrito.qchat.network.http.response.CreateResultModel
import com.velrito.qchat.network.http.response.TopTimeResultModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * 创建朋友圈
 */
fun ApiHelper.createCircle(circle: CircleModel, completion: (ApiResult, CreateResultModel?, String?) -> Unit): Disposable {
    // Builds the call on the caller's thread so its URL can be logged right away. The request goes
    // out only when the Single below is subscribed, and that happens before this function returns.
    val call = service.createCircle(circle.creator, circle.name, circle.avatar)
    // Logs only the URL. Request bodies are never logged here, while the full response text is
    // logged below.
    L.i("[HTTP]", call.request().url().toString())
    // Runs once per subscription on an io thread. Each branch ends in exactly one terminal signal:
    // either onSuccess followed by return, or tryOnError. tryOnError drops an error that arrives
    // after the caller has disposed, instead of passing it to the global RxJava error handler.
    val single = Single.create<ApiResponse<CreateResultModel>> create@{ emitter ->
        try {
            // The blocking execute is allowed because subscribeOn(Schedulers.io()) keeps this body
            // off the main thread. An IOException thrown here lands in the catch and becomes
            // NETWORK_ERROR.
            val response = call.execute()
            // A non-2xx status, such as 404 or 500, is reported as RESPONSE_ERROR without reading
            // the body, so the server's error text is never logged or parsed.
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            // The elvis after this block fires only when body() is null. The block's last
            // expression, tryOnError, returns a non-null Boolean, so a parse failure never reaches
            // the elvis.
            response.body()?.let {
                // string() reads the whole body into memory and consumes it, so it is called once
                // and the same text is both logged and parsed.
                val s = it.string()
                L.i("[HTTP]", s)
                // A null result from the parser falls through to ENCODE_ERROR, while an exception
                // thrown while parsing is caught below as NETWORK_ERROR. return@create leaves the
                // lambda, so a success is never followed by an error signal.
                ApiResponse.fromJsonObject(s, CreateResultModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            // localizedMessage can be null, so an empty string is logged in that case.
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    // The io scheduler runs the blocking request and the main thread runs completion, so the
    // callback may touch UI. The returned Disposable only stops delivery. No cancellation is
    // registered on the emitter, so a request already executing is not aborted.
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                // Any parsed envelope takes this path, even one whose apiResult is null; that is
                // reported as NOT_REACHED. The message is whatever ApiError.createError maps from
                // status, or null when that mapping yields null. data is null if the envelope
                // carried none.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                // The lambda only ever emits ApiThrowable, so any other throwable reaching this
                // handler is reported as UNKNOWN. On this path the data argument is always null.
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 获取群组
 */
fun ApiHelper.getCircle(cid: String, completion: (ApiResult, CircleModel?, String?) -> Unit): Disposable {
    // cid is forwarded as given; no local check is made for an empty id.
    val call = service.getCircle(cid)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<List<CircleModel>>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                // The reply is parsed as an array envelope even though one circle is asked for.
                // Only its first element reaches the caller.
                ApiResponse.fromJsonArray(s, CircleModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                // An empty or missing list yields a null circle; for example, data = [] gives
                // (apiResult, null, message). Callers must handle a null circle even when
                // apiResult is not NOT_REACHED.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, if (data.isNullOrEmpty()) null else data.first(), ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 修改群组
 */
fun ApiHelper.updateCircle(name: String?, avatar: String?, cid: String, completion: (ApiResult, String?) -> Unit): Disposable {
    // The arguments are reordered here: the public signature takes (name, avatar, cid), but the
    // service takes cid first. name and avatar are forwarded unchanged, including null.
    val call = service.updateCircle(cid, name, avatar)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<String>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                // data is parsed as String but never read. Only apiResult and the status message
                // reach the caller.
                ApiResponse.fromJsonObject(s, String::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 删除群组成员
 */
fun ApiHelper.deleteMembers(members: List<String>, cid: String, completion: (ApiResult, String?) -> Unit): Disposable {
    // Builds a body of the form {"users": ["id1", "id2"]}. An empty list still sends {"users": []}
    // rather than skipping the request.
    val jsonObject = JsonObject()
    jsonObject.add("users", GsonParser.toJsonTree(members))
    // Sent as JSON with a UTF-8 charset. The circle id travels separately as a service argument,
    // not inside the body.
    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
    val call = service.deleteMembers(cid, body)
    L.i("[HTTP]", call.request().url().toString())
    // Typed as Any because nothing from data is handed on; parsing only has to yield a non-null
    // envelope to count as success.
    val single = Single.create<ApiResponse<Any>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, Any::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 修改群组管理员
 */
fun ApiHelper.updateManagers(managers: List<String>, cid: String, completion: (ApiResult, String?) -> Unit): Disposable {
    // Same body shape as deleteMembers but keyed managers, for example {"managers": ["a", "b"]}.
    // The list is sent exactly as given, with no de-duplication.
    val jsonObject = JsonObject()
    jsonObject.add("managers", GsonParser.toJsonTree(managers))
    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
    val call = service.updateManagers(cid, body)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<Any>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, Any::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 发表朋友圈
 */
fun ApiHelper.sendMoment(moment: CircleMomentModel, completion: (ApiResult, String?, Long?, String?) -> Unit): Disposable {
    // The body carries circleId and sender at the top level and the whole moment, serialized by
    // GsonParser, under data. For example: {"circleId": "c1", "sender": "u1", "data": {...}}.
    val jsonObject = JsonObject()
    jsonObject.addProperty("circleId", moment.circleId)
    jsonObject.addProperty("sender", moment.sender)
    jsonObject.add("data", GsonParser.toJsonTree(moment))
    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
    val call = service.sendMoment(body)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<CreateResultModel>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, CreateResultModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                // Passes on the server-assigned id and createdTime from CreateResultModel. Both
                // are null when the envelope has no data, and both are null on the error path
                // below.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data?.id, data?.createdTime, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, null, error?.description())
            })
}

/**
 * 获取群组置顶动态
 */
fun ApiHelper.getTopMoments(cid: String, completion: (ApiResult, List<CircleMomentModel>?, String?) -> Unit): Disposable {
    val call = service.getTopMoments(cid)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<List<CircleMomentModel>>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                // The list is passed on as parsed, possibly empty or null. Unlike getCircle,
                // nothing is trimmed to one element.
                ApiResponse.fromJsonArray(s, CircleMomentModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 获取多个群组的最新动态状态
 */
fun ApiHelper.getNewestMoments(cids: List<String>, completion: (ApiResult, List<CircleStatusResultModel>?, String?) -> Unit): Disposable {
    // All circle ids go into one request as {"circleIds": [...]}. The reply is one parsed array of
    // CircleStatusResultModel, and nothing here matches entries back to ids or checks that the
    // counts agree.
    val jsonObject = JsonObject()
    jsonObject.add("circleIds", GsonParser.toJsonTree(cids))
    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
    val call = service.getNewestMoments(body)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<List<CircleStatusResultModel>>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonArray(s, CircleStatusResultModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 获取群组朋友圈动态列表
 * @param cid 群组id
 * @param time 起始时间
 * @param after 起始时间方向
 * @param count 个数限制
 */
fun ApiHelper.getMomentsForCircle(cid: String, time: Long, after: Boolean, count: Int, completion: (ApiResult, List<CircleMomentModel>?) -> Unit): Disposable {
    // The direction is sent as an integer: after = true sends 1 and false sends 0. This getMoments
    // overload takes the time first and the circle id third; the per-user call below puts the id
    // first. count is forwarded without a bounds check.
    val call = service.getMoments(time, if (after) 1 else 0, cid, count)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<List<CircleMomentModel>>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonArray(s, CircleMomentModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                ApiError.createError(it.status)
                // This callback takes only the result and the list. The error path sends
                // NOT_REACHED with a null list, so callers tell a failure from an empty page by
                // apiResult.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data)
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null)
            })
}

/**
 * 获取用户朋友圈动态列表
 * @param uid 用户id
 * @param time 起始时间
 * @param after 起始时间方向
 * @param count 个数限制
 */
fun ApiHelper.getMomentsForUser(uid: String, time: Long, after: Boolean, count: Int, completion: (ApiResult, List<CircleMomentModel>?) -> Unit): Disposable {
    // Uses the getMoments overload that takes the user id first. after maps to 1 or 0 as in
    // getMomentsForCircle.
    val call = service.getMoments(uid, time, if (after) 1 else 0, count)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<List<CircleMomentModel>>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonArray(s, CircleMomentModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                ApiError.createError(it.status)
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data)
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null)
            })
}

/**
 * 获取具体朋友圈动态
 */
fun ApiHelper.getMoment(mid: String, completion: (ApiResult, CircleMomentModel?, String?) -> Unit): Disposable {
    val call = service.getMoment(mid)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<CircleMomentModel>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                // A single moment is parsed as an object envelope rather than an array. A missing
                // data field reaches the caller as a null model.
                ApiResponse.fromJsonObject(s, CircleMomentModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 设置朋友圈动态置顶状态
 */
fun ApiHelper.setMomentTop(mid: String, top: Boolean, completion: (ApiResult, Long?, String?) -> Unit): Disposable {
    // top = true sends 1 and false sends 0.
    val call = service.setMomentTop(mid, if (top) 1 else 0)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<TopTimeResultModel>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, TopTimeResultModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                // Only topTime from TopTimeResultModel is handed on. It is null when the envelope
                // has no data, and null on the error path.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data?.topTime, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 设置某条动态的点赞状态
 */
fun ApiHelper.setMomentLike(mid: String, like: Boolean, completion: (ApiResult, String?) -> Unit): Disposable {
    // The user id is read from the current account's phone when this function is called, not when
    // the request later runs on the io thread.
    val currentAccount = accountManager.currentAccount
    val uid = currentAccount?.phone ?: "error"
    // This flag runs the opposite way to setMomentTop's: like = true sends 0 and like = false
    // sends 1.
    val call = service.setMomentLike(mid, uid, if (like) 0 else 1)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<String>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, String::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 设置某条动态的收藏状态
 */
fun ApiHelper.setMomentCollect(mid: String, collect: Boolean, completion: (ApiResult, String?) -> Unit): Disposable {
    val currentAccount = accountManager.currentAccount
    val uid = currentAccount?.phone ?: "error"
    // Same encoding as setMomentLike: collect = true sends 0 and false sends 1. The user id is
    // again taken from the current account's phone at call time.
    val call = service.setMomentCollect(mid, uid, if (collect) 0 else 1)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<String>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, String::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 删除某条朋友圈动态
 */
fun ApiHelper.deleteMoment(mid: String, completion: (ApiResult, String?) -> Unit): Disposable {
    // Only the moment id is sent. data is parsed as String and ignored, so the callback gets just
    // the result and the message.
    val call = service.deleteMoment(mid)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<String>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, String::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 发表朋友圈评论
 */
fun ApiHelper.sendComment(comment: MomentCommentModel, completion: (ApiResult, String?, Long?, String?) -> Unit): Disposable {
    // The comment model is handed to the service whole, together with its momentId. How it is
    // serialized is up to the service; no JSON is built here.
    val call = service.sendComment(comment.momentId, comment)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<CreateResultModel>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, CreateResultModel::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val data = it.data
                // Returns the new comment's id and createdTime, the same way sendMoment does. Both
                // are null when the envelope has no data or the request fails.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, data?.id, data?.createdTime, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, null, error?.description())
            })
}

/**
 * 删除朋友圈评论
 */
fun ApiHelper.deleteComment(comment: MomentCommentModel, completion: (ApiResult, String?) -> Unit): Disposable {
    // Both ids are read from the model: momentId selects the moment and id selects the comment.
    // Each is forwarded as it stands.
    val call = service.deleteComment(comment.momentId, comment.id)
    L.i("[HTTP]", call.request().url().toString())
    val single = Single.create<ApiResponse<String>> create@{ emitter ->
        try {
            val response = call.execute()
            if (response == null || !response.isSuccessful) {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                return@create
            }
            response.body()?.let {
                val s = it.string()
                L.i("[HTTP]", s)
                ApiResponse.fromJsonObject(s, String::class.java)?.let {
                    emitter.onSuccess(it)
                    return@create
                }
                emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
            } ?: emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    return single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                completion(it.apiResult ?: ApiResult.NOT_REACHED, ApiError.createError(it.status)?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

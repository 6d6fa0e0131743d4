/*
 * Wraps each voiceimg endpoint of ApiHelper's service in one fixed pipeline that ends in a
 * callback. Each function builds a Retrofit call and logs its URL. It then runs the call
 * synchronously inside a Single on the RxJava IO scheduler, reads the whole body as a string and
 * parses it into an ApiResponse: as an object for send, delete, comment and like, and as an array
 * for the three fetches. Transport, HTTP and parse failures become an ApiThrowable carrying an
 * ApiError. Both outcomes are observed on the Android main thread and reduced to the completion's
 * arguments, and the returned Disposable lets the caller stop that delivery.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.network.http.response.CreateResultModel
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VILikeModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Posts a new voiceimg and reports the server's creation result. completion runs once on the main
 * thread unless the returned Disposable is disposed first. On a parsed reply it gets the reply's
 * apiResult (NOT_REACHED when that is null), the CreateResultModel data and the description of the
 * error built from the reply's status. On any failure it gets NOT_REACHED, null data and the
 * failure's description.
 */
fun ApiHelper.sendVoiceimg(voiceimg: VoiceimgModel, completion: (result: ApiResult, response: CreateResultModel?, error: String?) -> Unit): Disposable {
    // Only builds the call; the network exchange happens later in execute, on the IO thread, once
    // the Single below is subscribed.
    val call = service.sendVoiceimg(voiceimg)
    val request = call.request()
    // request() builds the OkHttp request without sending it, so the URL can be logged before
    // execution.
    L.i("[HTTP]", request.url().toString())
    // The emitter signals either onSuccess or an ApiThrowable. tryOnError means an error raised
    // after the subscriber has disposed is dropped instead of being reported to RxJavaPlugins as
    // undeliverable.
    val obs = Single.create<ApiResponse<CreateResultModel>> { emitter ->
        try {
            // execute blocks the current thread, which is acceptable here only because subscribeOn
            // below moves this block onto the IO scheduler.
            val resp = call.execute()
            // isSuccessful covers HTTP 2xx codes; any other status, such as 404 or 500, ends in
            // RESPONSE_ERROR without the body being read.
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    // string() reads the entire body into memory and consumes it, so the logged
                    // text and the parsed text come from this single read.
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    // A null from the parser is reported as ENCODE_ERROR, while an exception
                    // thrown during parsing is caught below as NETWORK_ERROR instead.
                    val apiResp = ApiResponse.fromJsonObject(jsonString, CreateResultModel::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    // A successful status with no body counts as a response error, the same as a
                    // failing status.
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            // Every exception in the block lands here, whether from the connection, from reading
            // the body or from parsing, and is reported as NETWORK_ERROR; a null message is logged
            // as an empty string.
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    // The request runs on an IO thread and both consumers run on the main thread, so completion
    // may touch UI state; without observeOn it would be called on the IO thread.
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<CreateResultModel>>{
                override fun accept(t: ApiResponse<CreateResultModel>) {
                    // The cast narrows the parsed data to a nullable CreateResultModel, so a reply
                    // that carries no data passes null to completion.
                    val data = t.data as CreateResultModel?
                    val error = ApiError.createError(t.status)
                    val result = t.apiResult
                    // A parsed reply arrives here even when the server reports a failure in its
                    // status, so completion can get a non-null error text alongside the reply's
                    // own apiResult.
                    completion(result ?: ApiResult.NOT_REACHED, data, error?.description())
                }
            },
            object: Consumer<Throwable>{
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    // Failures raised above carry their own ApiError; any other throwable, for
                    // example one raised by the Rx machinery itself, maps to UNKNOWN.
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    // On this path the result is always NOT_REACHED and no data is passed, so
                    // callers tell failures apart only by the description text.
                    completion(ApiResult.NOT_REACHED, null, error?.description())
                }
            }
    )
    // Disposing this before the reply is delivered means completion is not called.
    return disposable
}

/**
 * Deletes the voiceimg with id vid. The reply is parsed with String data, and completion receives
 * only the result and the error description, mapped as in sendVoiceimg.
 */
fun ApiHelper.deleteVoiceimg(vid: String, completion: (result: ApiResult, error: String?) -> Unit): Disposable {
    val call = service.deleteVoiceimg(vid)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<String>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    val apiResp = ApiResponse.fromJsonObject(jsonString, String::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<String>> {
                override fun accept(t: ApiResponse<String>) {
                    val data = t.data
                    val error = ApiError.createError(t.status)
                    val result = t.apiResult
                    // Same mapping as for send, minus the data: a parsed reply yields its own
                    // apiResult, or NOT_REACHED if that is null, and the description of the error
                    // built from its status.
                    completion(result ?: ApiResult.NOT_REACHED, error?.description())
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    // Transport, HTTP and parse failures give NOT_REACHED with their ApiError's
                    // description; other throwables give UNKNOWN's description.
                    completion(ApiResult.NOT_REACHED, error?.description())
                }
            }
    )
    return disposable
}

/**
 * Posts comment under the voiceimg named by comment.voiceimgId, which the service receives as a
 * separate argument alongside the full model. The reply is parsed as a CreateResultModel, but
 * completion gets only the result and error description.
 */
fun ApiHelper.sendCommentToVoiceimg(comment: VICommentModel, completion: (result: ApiResult, error: String?) -> Unit): Disposable {
    val call = service.sendCommentToVoiceimg(comment.voiceimgId, comment)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<CreateResultModel>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    val apiResp = ApiResponse.fromJsonObject(jsonString, CreateResultModel::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<CreateResultModel>> {
                override fun accept(t: ApiResponse<CreateResultModel>) {
                    val data = t.data as CreateResultModel?
                    val error = ApiError.createError(t.status)
                    val result = t.apiResult
                    // A reply whose apiResult is null is reported as NOT_REACHED, the same value
                    // the failure path uses, so a caller cannot tell the two apart by result
                    // alone.
                    completion(result ?: ApiResult.NOT_REACHED, error?.description())
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    completion(ApiResult.NOT_REACHED, error?.description())
                }
            }
    )
    return disposable
}

/**
 * Deletes comment cid from voiceimg vid. This function takes the comment id first, but the service
 * receives the voiceimg id first, so callers must pass ids in this function's order, not the
 * service's.
 */
fun ApiHelper.deleteVoiceimgComment(cid: String, vid: String, completion: (result: ApiResult, error: String?) -> Unit): Disposable {
    val call = service.deleteVoiceimgComment(vid, cid)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<String>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    val apiResp = ApiResponse.fromJsonObject(jsonString, String::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<String>>{
                override fun accept(t: ApiResponse<String>) {
                    val data = t.data
                    val error = ApiError.createError(t.status)
                    val result = t.apiResult
                    completion(result ?: ApiResult.NOT_REACHED, error?.description())
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    completion(ApiResult.NOT_REACHED, error?.description())
                }
            }
    )
    return disposable
}

/**
 * Fetches voiceimgs for user uid; uid, time and count go to the service unchanged. Only the result
 * and the list reach completion. On failure it gets NOT_REACHED and null, and the error is only
 * logged.
 */
fun ApiHelper.getVoiceimgsForUser(uid: String, time: Long, after: Boolean, count: Int, completion: (result: ApiResult, entity: List<VoiceimgModel>?) -> Unit): Disposable {
    // The service takes after as an Int, so getVoiceimgsForUser(uid, 5000L, true, 20) sends 5000,
    // 1 and 20, and the same call with false sends 0 instead of 1.
    val call = service.getVoiceimgsForUser(uid, time, if(after) 1 else 0, count)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<List<VoiceimgModel>>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    // The body is parsed as an array of VoiceimgModel; a null parse result is
                    // ENCODE_ERROR, just as for the object replies.
                    val apiResp = ApiResponse.fromJsonArray(jsonString, VoiceimgModel::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<List<VoiceimgModel>>> {
                override fun accept(t: ApiResponse<List<VoiceimgModel>>) {
                    val data = t.data
                    val error = ApiError.createError(t.status)
                    // The cast hands the parsed data on as a nullable list, so when the reply
                    // holds no data, completion receives null rather than an empty list.
                    val list = data as List<VoiceimgModel>?
                    val result = t.apiResult
                    completion(result ?: ApiResult.NOT_REACHED, list)
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    // Every failure reaches the caller as NOT_REACHED with a null list, whatever
                    // its ApiError.
                    completion(ApiResult.NOT_REACHED, null)
                }
            }
    )
    return disposable
}

/**
 * Same fetch as getVoiceimgsForUser but keyed by sender instead of uid, with after sent as 1 or 0
 * and the same success and failure mapping.
 */
fun ApiHelper.getVoiceimgsForSender(sender: String, time: Long, after: Boolean, count: Int, completion: (result: ApiResult, entity: List<VoiceimgModel>?) -> Unit): Disposable {
    val call = service.getVoiceimgsForSender(sender, time, if(after) 1 else 0, count)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<List<VoiceimgModel>>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    val apiResp = ApiResponse.fromJsonArray(jsonString, VoiceimgModel::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<List<VoiceimgModel>>> {
                override fun accept(t: ApiResponse<List<VoiceimgModel>>) {
                    val data = t.data
                    val error = ApiError.createError(t.status)
                    val list = data as List<VoiceimgModel>?
                    val result = t.apiResult
                    // A parsed reply passes its apiResult, or NOT_REACHED when that is null,
                    // together with the list as parsed, which may be empty.
                    completion(result ?: ApiResult.NOT_REACHED, list)
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    completion(ApiResult.NOT_REACHED, null)
                }
            }
    )
    return disposable
}

/**
 * Fetches one voiceimg by vid. The reply is parsed as an array, so the Single carries a list that
 * the success consumer reduces to one model.
 */
fun ApiHelper.getVoiceimg(vid: String, completion: (result: ApiResult, entity: VoiceimgModel?) -> Unit): Disposable {
    val call = service.getVoiceimg(vid)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<List<VoiceimgModel>>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    val apiResp = ApiResponse.fromJsonArray(jsonString, VoiceimgModel::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<List<VoiceimgModel>>> {
                override fun accept(t: ApiResponse<List<VoiceimgModel>>) {
                    val data = t.data
                    val error = ApiError.createError(t.status)
                    // Worked case: a list [a, b] gives a, while an empty list or null data gives
                    // null, so completion receives null both for an empty array and for a reply
                    // without data.
                    val list = data as List<VoiceimgModel>?
                    val result = t.apiResult
                    // the server answers with an array; only its first entry is handed on
                    completion(result ?: ApiResult.NOT_REACHED, if (list == null || list.isEmpty()) null else list.first())
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    // Failures give NOT_REACHED and a null model, whatever the ApiError.
                    completion(ApiResult.NOT_REACHED, null)
                }
            }
    )
    return disposable
}

/**
 * Sends like for the voiceimg named by like.voiceimgId. The reply is parsed with String data, and
 * completion gets the result and error description, mapped as in deleteVoiceimg.
 */
fun ApiHelper.likeVoiceimg(like: VILikeModel, completion: (result: ApiResult, error: String?) -> Unit): Disposable {
    val call = service.likeVoiceimg(like.voiceimgId, like)
    val request = call.request()
    L.i("[HTTP]", request.url().toString())
    val obs = Single.create<ApiResponse<String>> { emitter ->
        try {
            val resp = call.execute()
            if (resp != null && resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    val jsonString = body.string()
                    L.i("[HTTP]", jsonString)
                    val apiResp = ApiResponse.fromJsonObject(jsonString, String::class.java)
                    if (apiResp != null) {
                        emitter.onSuccess(apiResp)
                    } else {
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (ex: Exception) {
            L.e("[HTTP]", ex.localizedMessage ?: "")
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }
    val disposable = obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            object: Consumer<ApiResponse<String>> {
                override fun accept(t: ApiResponse<String>) {
                    val data = t.data
                    val error = ApiError.createError(t.status)
                    val result = t.apiResult
                    // result is NOT_REACHED here only if the reply carries no apiResult; a failure
                    // the server reports in its status reaches the caller through the error
                    // description.
                    completion(result ?: ApiResult.NOT_REACHED, error?.description())
                }
            },
            object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    L.e("[HTTP]", t.localizedMessage ?: "")
                    val error = when(t){
                        is ApiThrowable -> t.error
                        else -> ApiError.UNKNOWN
                    }
                    completion(ApiResult.NOT_REACHED, error?.description())
                }
            }
    )
    // The caller owns this Disposable; disposing it keeps completion from running after the caller
    // has gone away.
    return disposable
}

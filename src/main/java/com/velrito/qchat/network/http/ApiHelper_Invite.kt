/*
 * Extension functions on ApiHelper that call the invitation endpoints of service: send a friend
 * invite, invite several people into a target, reply to an invite, and page through invite
 * records. Each one builds the call and logs its URL, then runs the call synchronously inside a
 * Single on the IO scheduler. It parses the body text into an ApiResponse and reports the outcome
 * once, on the Android main thread, through the completion callback. Any failure becomes an
 * ApiThrowable carrying an ApiError. The returned Disposable lets the caller stop the callback
 * from being delivered.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.network.http.response.CreateResultModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Sends an invite from originator to acceptor with content attached. On success, completion gets
 * the response's result, the CreateResultModel (or null) and a description of any status error. On
 * failure it gets NOT_REACHED, a null model and the error's description.
 */
fun ApiHelper.inviteFriend(originator: String, acceptor: String, content: String, completion: (ApiResult, CreateResultModel?, String?) -> Unit): Disposable {
    // The call is built on the caller's thread so its URL can be logged at once. A fresh call is
    // made on each invocation because a Retrofit call can run only once.
    val call = service.inviteFriend(originator, acceptor, content)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<CreateResultModel>> { emitter ->
        try {
            // execute() blocks, which is why the Single subscribes on Schedulers.io(). Any
            // exception thrown here or while reading and parsing the body lands in the catch
            // below.
            val result = call.execute()
            // A null response counts as unsuccessful, and so does any HTTP status outside 2xx.
            val isSuccessful = (result?.isSuccessful) ?: false
            if (isSuccessful) {
                val body = result.body()
                if (null != body) {
                    // string() consumes the body stream, so the text is read into one value and
                    // used for both logging and parsing.
                    val resultText = body.string()
                    L.i("[HTTP]", resultText)
                    // The data field is parsed as a single JSON object into CreateResultModel.
                    val apiResponse = ApiResponse.fromJsonObject(resultText, CreateResultModel::class.java)
                    if (null != apiResponse) {
                        emitter.onSuccess(apiResponse)
                    } else {
                        // A null parse result is reported as ENCODE_ERROR. tryOnError keeps an
                        // error raised after disposal from reaching RxJava's global error handler.
                        emitter.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    // A successful status with no body is treated the same as a failed status.
                    emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                emitter.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (exception: Exception) {
            L.e("[HTTP]", exception.localizedMessage ?: "")
            // Every exception, whether from I/O or parsing, is reported as NETWORK_ERROR.
            emitter.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { apiResponse ->
                val model = apiResponse.data as CreateResultModel?
                val error = ApiError.Companion.createError(apiResponse.status)
                // A delivered response can still carry a failure. Its status is mapped by
                // createError, and a missing apiResult falls back to NOT_REACHED.
                val result = apiResponse.apiResult ?: ApiResult.NOT_REACHED
                completion(result, model, error?.description())
            }, Consumer { throwable ->
                L.e("[HTTP]", throwable.localizedMessage ?: "")
                // Throwables that are not ApiThrowable are reported as UNKNOWN. The error path
                // always passes NOT_REACHED and no data.
                val error: ApiError? = if (throwable is ApiThrowable) throwable.error else ApiError.UNKNOWN
                val result = ApiResult.NOT_REACHED
                completion(result, null, error?.description())
            })
}

/**
 * Invites every id in acceptors into targetId on behalf of originator. completion gets the parsed
 * list of CreateResultModel, or null on failure.
 */
fun ApiHelper.inviteCircle(targetId: String, originator: String, acceptors: List<String>, content: String, completion: (ApiResult, List<CreateResultModel>?, String?) -> Unit): Disposable {
    val call = service.inviteCircle(targetId, originator, acceptors, content)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<List<CreateResultModel>>> { emitter ->
        try {
            val result = call.execute()
            val isSuccessful = (result?.isSuccessful) ?: false
            if (isSuccessful) {
                val body = result.body()
                if (null != body) {
                    val resultText = body.string()
                    L.i("[HTTP]", resultText)
                    // The data field is a JSON array here, so fromJsonArray builds a list instead
                    // of a single model.
                    val apiResponse = ApiResponse.fromJsonArray(resultText, CreateResultModel::class.java)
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
                @Suppress("UNCHECKED_CAST")
                val models = apiResponse.data as List<CreateResultModel>?
                val error = ApiError.Companion.createError(apiResponse.status)
                // As in inviteFriend, a missing apiResult becomes NOT_REACHED even though the
                // request itself went through.
                val result = apiResponse.apiResult ?: ApiResult.NOT_REACHED

                completion(result, models, error?.description())
            }, Consumer { throwable ->
                L.e("[HTTP]", throwable.localizedMessage ?: "")
                val error: ApiError? = if (throwable is ApiThrowable) throwable.error else ApiError.UNKNOWN
                val result = ApiResult.NOT_REACHED
                completion(result, null, error?.description())
            })
}

/**
 * Answers the invite inviteId. Only the result and an error description reach completion; the
 * String data in the response is never passed on.
 */
fun ApiHelper.replyInvite(inviteId: String, accept: Boolean, completion: (ApiResult, String?) -> Unit): Disposable {
    // The Boolean is sent to the service as 1 for true and 0 for false.
    val call = service.replyInvite(inviteId, if (accept) 1 else 0)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<String>> { emitter ->
        try {
            val result = call.execute()
            val isSuccessful = (result?.isSuccessful) ?: false
            if (isSuccessful) {
                val body = result.body()
                if (null != body) {
                    val resultText = body.string()
                    L.i("[HTTP]", resultText)
                    // The response is parsed with String as its data type, but only status and
                    // apiResult are read from it.
                    val apiResponse = ApiResponse.fromJsonObject(resultText, String::class.java)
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
                val error = ApiError.Companion.createError(apiResponse.status)
                val result = apiResponse.apiResult ?: ApiResult.NOT_REACHED
                completion(result, error?.description())
            }, Consumer { throwable ->
                L.e("[HTTP]", throwable.localizedMessage ?: "")
                val error: ApiError? = if (throwable is ApiThrowable) throwable.error else ApiError.UNKNOWN
                val result = ApiResult.NOT_REACHED
                completion(result, error?.description())
            })
}

/**
 * Fetches up to count invite records of the given kind for user, relative to timestamp. completion
 * gets the parsed list, or null on failure.
 */
fun ApiHelper.getInviteRecords(kind: Int, user: String, timestamp: Long, after: Boolean, count: Int, completion: (ApiResult, List<InviteRecordModel>?, String?) -> Unit): Disposable {
    // after is sent as 1 or 0; every other argument is passed to the service unchanged.
    val call = service.getInviteRecords(kind, user, timestamp, if (after) 1 else 0, count)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<List<InviteRecordModel>>> { emitter ->
        try {
            val result = call.execute()
            val isSuccessful = (result?.isSuccessful) ?: false
            if (isSuccessful) {
                val body = result.body()
                if (null != body) {
                    val resultText = body.string()
                    L.i("[HTTP]", resultText)
                    // Records arrive as a JSON array and are parsed into InviteRecordModel items.
                    val apiResponse = ApiResponse.fromJsonArray(resultText, InviteRecordModel::class.java)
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
                @Suppress("UNCHECKED_CAST")
                val models = apiResponse.data as List<InviteRecordModel>?
                val error = ApiError.Companion.createError(apiResponse.status)
                val result = apiResponse.apiResult ?: ApiResult.NOT_REACHED

                // models can be null even with a non-failure result, when the response had no
                // data.
                completion(result, models, error?.description())
            }, Consumer { throwable ->
                L.e("[HTTP]", throwable.localizedMessage ?: "")
                val error: ApiError? = if (throwable is ApiThrowable) throwable.error else ApiError.UNKNOWN
                val result = ApiResult.NOT_REACHED
                completion(result, null, error?.description())
            })
}

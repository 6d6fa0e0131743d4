/*
 * Calls the wallet, order and red-packet endpoints on service and hands each outcome to a caller's
 * callback. Every function follows one pipeline: build the Call and log its URL on the caller's
 * thread, then run the blocking execute inside Single.create on the io scheduler. The body is
 * turned into an ApiResponse or an ApiThrowable, and completion is invoked on the Android main
 * thread once, unless the returned Disposable is disposed first. Every failure reaches completion
 * as ApiResult.NOT_REACHED with null data and a message. A parsed reply passes on the server's
 * apiResult, data and status message.
 */
package com.velrito.qchat.network.http

import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.pay.model.BaseGoodsModel
import com.velrito.qchat.manager.pay.model.PayRecordModel
import com.velrito.qchat.manager.wallet.GoodsOrder
import com.velrito.qchat.manager.wallet.WalletModel
import com.velrito.qchat.manager.wallet.WithdrawModel
import com.velrito.qchat.wallet.redpacket.OpenRedPacketResultModel
import com.velrito.qchat.wallet.redpacket.RedPacketModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/* ----------------------------------------------------------------------------------------------
 * Wallet
 * --------------------------------------------------------------------------------------------*/

/**
 * 获取基础商品列表
 */
fun ApiHelper.getBaseProduct(completion: (ApiResult, List<BaseGoodsModel>?, String?) -> Unit): Disposable {
    // The Call is built eagerly, before the Single exists, so the URL log below runs synchronously
    // on the caller's thread and each invocation owns one fresh Call that is executed once.
    val call = service.getBaseProduct()
    L.i("[HTTP]", call.request().url().toString())
    // This block runs on a Schedulers.io() thread because of the subscribeOn below, so execute()
    // blocks that worker and not the caller; disposing the returned Disposable only drops the
    // callback, since the emitter sets no cancel hook on the Call.
    return Single.create<ApiResponse<List<BaseGoodsModel>>> {
        try {
            val response = call.execute()
            // A non-2xx status skips reading and parsing entirely and ends in RESPONSE_ERROR at
            // the matching else branch.
            if (response.isSuccessful) {
                // string() consumes the OkHttp body, so it is read once into rspBody and that
                // value serves both the log line and the parser.
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // The list endpoint needs fromJsonArray with the element class; a null return
                    // is reported as ENCODE_ERROR rather than as a network failure.
                    val rsp = ApiResponse.fromJsonArray(rspBody, BaseGoodsModel::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        // tryOnError instead of onError: if the subscriber has already disposed,
                        // the error is dropped instead of going to RxJavaPlugins as undeliverable.
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            // Any exception thrown inside the try lands here, including one raised while parsing,
            // and is reported as NETWORK_ERROR, not ENCODE_ERROR.
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            // status is mapped to an ApiError only to obtain its description; the safe call means
            // a null ApiError gives completion a null message. A parsed reply counts as success
            // here whatever its status, so callers must judge it by the ApiResult.
            val error = ApiError.createError(it.status)
            // When the reply has no apiResult the caller sees NOT_REACHED together with whatever
            // data was parsed, so NOT_REACHED does not by itself mean the request never arrived.
            completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data as List<BaseGoodsModel>?, error?.description())
        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            // Only an ApiThrowable carries a specific ApiError; any other throwable reaching this
            // handler is described as UNKNOWN.
            val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
            // Every failure path yields NOT_REACHED with null data, so completion can tell a
            // network error from a parse error only by the message text.
            completion(ApiResult.NOT_REACHED, null, error?.description())
        })
}
/**
 * 创建订单
 */
fun ApiHelper.createOrder(order: GoodsOrder, userId: String, completion: (ApiResult, String?, String?) -> Unit): Disposable {
    // The service takes userId first and order second, the reverse of this function's parameter
    // order.
    val call = service.createOrder(userId, order)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<String>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // The order reply is parsed as a single object whose data is a String, and
                    // that String becomes completion's second argument.
                    val rsp = ApiResponse.fromJsonObject(rspBody, String::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                // Here, as in every sibling, an HTTP error status and a null body both become
                // RESPONSE_ERROR, so the two cases look the same downstream.
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
                   val error = ApiError.createError(it.status)
            // it.data goes straight into the String? slot of completion, with NOT_REACHED standing
            // in for a missing apiResult.
            completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data, error?.description())

        }, {
            L.e("[HTTP]", it.localizedMessage ?: "")
            val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
            completion(ApiResult.NOT_REACHED, null, error?.description())
        })
}
/**
 * 获取支付记录
 */
fun ApiHelper.getPayRecords(id: String, time: Long, after: Boolean, count: Int, completion: (ApiResult, List<PayRecordModel>?, String?) -> Unit): Disposable {
    // after is sent as an integer flag: true becomes 1 and false 0, e.g. after=true with count=20
    // calls service.getPayRecords(id, time, 1, 20); id, time and count pass through unchanged.
    val call = service.getPayRecords(id, time, if (after) 1 else 0, count)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<List<PayRecordModel>>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // Records arrive as a JSON array parsed element by element as PayRecordModel;
                    // getOrder parses the same model as a single object.
                    val rsp = ApiResponse.fromJsonArray(rspBody, PayRecordModel::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // A parsed reply can still carry null data, which completion receives as a null
                // list and not as an empty one.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data as List<PayRecordModel>?, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}
/**
 * 获取钱包信息
 */
fun ApiHelper.getWallet(id: String, completion: (ApiResult, WalletModel?, String?) -> Unit): Disposable {
    val call = service.getWallet(id)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<WalletModel>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // The wallet reply is a single JSON object, so fromJsonObject is used with
                    // WalletModel as the target class.
                    val rsp = ApiResponse.fromJsonObject(rspBody, WalletModel::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // Error paths always pass null, so a non-null WalletModel means a body was
                // received and parsed.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data as WalletModel?, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/**
 * 设置或修改钱包密码
 */
fun ApiHelper.setWalletPassword(id: String, oldPwd: String?, newPwd: String, completion: (ApiResult, String?, String?) -> Unit): Disposable {
    // oldPwd is nullable and reaches service.setWalletPassword unchanged, null included; neither
    // password is checked or altered on this side.
    val call = service.setWalletPassword(id, oldPwd, newPwd)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<String>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    val rsp = ApiResponse.fromJsonObject(rspBody, String::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // The reply's String data is relayed untouched; whether the change took effect is
                // read from the ApiResult and message, not decided here.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}
/**
 * 验证钱包密码
 */
fun ApiHelper.verifyPassword(id: String, pwd: String, completion: (ApiResult, String?, String?) -> Unit): Disposable {
    // id and pwd are forwarded as given; this function only relays the server's reply and makes no
    // judgement of its own.
    val call = service.verifyPassword(id, pwd)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<String>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    val rsp = ApiResponse.fromJsonObject(rspBody, String::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // A transport failure always yields NOT_REACHED, while a parsed reply yields its
                // own apiResult, or NOT_REACHED when that is null; check the message to tell these
                // apart.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}
/**
 * 提现
 */
fun ApiHelper.withdraw(withdraw: WithdrawModel, completion: (ApiResult, String?) -> Unit): Disposable {
    // Only the WithdrawModel is sent; unlike createOrder no user id is passed alongside it.
    val call = service.withdraw(withdraw)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<String>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // The reply is still parsed as ApiResponse<String>, so a body the parser
                    // rejects fails with ENCODE_ERROR even though its data is never used.
                    val rsp = ApiResponse.fromJsonObject(rspBody, String::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // completion has no data slot here: the parsed String is discarded and the caller
                // gets only the result and the status message.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                // Errors likewise produce two arguments, NOT_REACHED and the description of the
                // ApiThrowable's error or of UNKNOWN.
                completion(ApiResult.NOT_REACHED, error?.description())
            })
}

/**
 * 查询订单
 */
fun ApiHelper.getOrder(orderId: String, completion: (ApiResult, PayRecordModel?, String?) -> Unit): Disposable {
    // Looks up one order by orderId; the reply is a single PayRecordModel, not a page as in
    // getPayRecords.
    val call = service.getOrder(orderId)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<PayRecordModel>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    val rsp = ApiResponse.fromJsonObject(rspBody, PayRecordModel::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // A parsed reply with null data reaches completion as a null record alongside its
                // apiResult, so a null record does not by itself mean the call failed.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data as PayRecordModel?, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}
/* ----------------------------------------------------------------------------------------------
 * RedPacket
 * --------------------------------------------------------------------------------------------*/

/**
 * 打开红包
 */
fun ApiHelper.openRedPacket(rpId: String, userId: String, completion: (ApiResult, OpenRedPacketResultModel?, String?) -> Unit): Disposable {
    // rpId and userId go to the service in the same order as this function's parameters, unlike
    // createOrder.
    val call = service.openRedPacket(rpId, userId)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<OpenRedPacketResultModel>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // OpenRedPacketResultModel is the parse target; its content reaches the caller
                    // only through the success handler.
                    val rsp = ApiResponse.fromJsonObject(rspBody, OpenRedPacketResultModel::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // The outcome of opening the packet is whatever apiResult and status the server
                // returned; no local state is changed by this call.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data as OpenRedPacketResultModel?, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}
/**
 * 获取红包详情
 */
fun ApiHelper.redPacketDetail(rpId: String, completion: (ApiResult, RedPacketModel?, String?) -> Unit): Disposable {
    // Only the red packet id is sent; no user id is attached, unlike openRedPacket.
    val call = service.redPacketDetail(rpId)
    L.i("[HTTP]", call.request().url().toString())
    return Single.create<ApiResponse<RedPacketModel>> {
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val rspBody = response.body()?.string()
                if (rspBody != null) {
                    L.i("[HTTP]", rspBody)
                    // The detail reply is parsed as one RedPacketModel object; a null parse result
                    // becomes ENCODE_ERROR like everywhere else in this file.
                    val rsp = ApiResponse.fromJsonObject(rspBody, RedPacketModel::class.java)
                    if (rsp != null) {
                        it.onSuccess(rsp)
                    } else {
                        it.tryOnError(ApiThrowable(ApiError.ENCODE_ERROR))
                    }
                } else {
                    it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
                }
            } else {
                it.tryOnError(ApiThrowable(ApiError.RESPONSE_ERROR))
            }
        } catch (e: Exception) {
            L.e("[HTTP]", e.localizedMessage ?: "")
            it.tryOnError(ApiThrowable(ApiError.NETWORK_ERROR))
        }
    }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val error = ApiError.createError(it.status)
                // As with every function here, this handler runs on the main thread via observeOn,
                // so completion may update the UI directly while the network work stays on the io
                // thread.
                completion(it.apiResult ?: ApiResult.NOT_REACHED, it.data as RedPacketModel?, error?.description())
            }, {
                L.e("[HTTP]", it.localizedMessage ?: "")
                val error = if (it is ApiThrowable) it.error else ApiError.UNKNOWN
                completion(ApiResult.NOT_REACHED, null, error?.description())
            })
}

/*
 * Drives a purchase in three stages. First it creates a server order for the goods under the
 * constructor id. Then it pays that order through the wallet, WeChat or Alipay, as the server's
 * pay response chooses. Last, it polls the server until the order shows as paid. Every request and
 * retry timer is added to one CompositeDisposable, so deinit cancels whatever is still pending.
 * recheckCount is the only state carried between polling rounds.
 */
package com.velrito.qchat.manager.pay

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.util.L
import com.velrito.qchat.manager.pay.model.PayRecordModel
import com.velrito.qchat.manager.wallet.GoodsOrder
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.createOrder
import com.velrito.qchat.network.http.getOrder
import com.velrito.qchat.network.http.pay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import android.widget.Toast

class PayManager(private val id: String) {

    companion object {
        private const val TAG = "PayManager"
    }

    /**
     * Counts polling retries for checkOrderResult. It is reset before each polling sequence and
     * again when one finishes either way.
     */
    private var recheckCount = 0

    val wxpayTool by lazy {
        WxpayTool()
    }

    val alipayTool by lazy {
        AlipayTool()
    }

    private val compositeDisposable = CompositeDisposable()

    fun deinit() {
        compositeDisposable.dispose()
    }

    /**
     * Completion receives success, order id, order record and error message. A payment failure
     * reports no order id, while polling results pass the order id through.
     */
    fun pay(order: GoodsOrder, completion: (Boolean, String?, PayRecordModel?, String?) -> Unit) {
        val d = ApiHelper.INSTANCE.createOrder(order, id) { apiResult, orderId, errMsg ->
            if (apiResult == ApiResult.SUCCESSFUL && !orderId.isNullOrEmpty()) {
                payment(orderId) { paySuc, payErr ->
                    if (!paySuc) {
                        completion.invoke(false, null, null, payErr)
                        Toast.makeText(QChatApplication.INSTANCE, "支付失败${payErr ?: ""}", Toast.LENGTH_SHORT).show()
                    } else {
                        // Clears any leftover count so this order gets the full set of retries.
                        recheckCount = 0

                        checkOrderResult(orderId) { r1, r2, r3, r4 ->
                            completion.invoke(r1, r2, r3, r4)
                            if (r1) {
                                Toast.makeText(QChatApplication.INSTANCE, "支付成功", Toast.LENGTH_SHORT).show()
                            } else {
                                // This message comes from the poll that gave up.
                                Toast.makeText(QChatApplication.INSTANCE, "支付失败${r4 ?: ""}", Toast.LENGTH_SHORT).show()
                            }
                        }


                    }
                }
            } else {
                completion.invoke(false, null, null, errMsg)
            }
        }
        compositeDisposable.add(d)
    }

    private fun payment(orderId: String, completion: (Boolean, String?) -> Unit) {
        // A null payModel is reported as failure with the server's error message. Otherwise ensure
        // runs before the platform is read.
        val d = ApiHelper.INSTANCE.pay(orderId) { apiResult, payModel, errMsg ->
            payModel?.also {
                it.ensure()
                when (it.platform) {
                    // Wallet payments settle on the server, so the API result itself decides
                    // success.
                    PayPlatform.WALLET -> completion.invoke(apiResult == ApiResult.SUCCESSFUL, errMsg)
                    PayPlatform.WXPAY -> {
                        it.wxpayModel?.also { wxpayDetailModel ->
                            wxpayTool.pay(wxpayDetailModel, completion)
                        }
                    }
                    PayPlatform.ALIPAY -> {
                        it.alipayStr?.also { alipayStr ->
                            alipayTool.pay(alipayStr, completion)
                        }
                    }
                    else -> completion.invoke(false, "不支持的支付方式")
                }
            } ?: completion.invoke(false, errMsg)
        }
        compositeDisposable.add(d)
    }

    // Polls the order status, retrying every 500 ms until it is paid or the retries run out.
    private fun checkOrderResult(orderId: String, completion: (Boolean, String?, PayRecordModel?, String?) -> Unit) {
        // Status 1 counts as paid. Trace: the first query runs with a count of 0, and each unpaid
        // answer schedules a retry and increments the count. The sixth query sees a count of 5
        // (>4) and reports failure with that response's error. That makes six requests with five
        // 500 ms waits.
        val d = ApiHelper.INSTANCE.getOrder(orderId) { _, record, errMsg ->
            if (record != null && record.status == 1) {
                L.i(TAG, "轮询成功订单$orderId")
                completion.invoke(true, orderId, record, null)
                recheckCount = 0
            } else if (recheckCount > 4) {
                L.i(TAG, "轮询失败订单$orderId")
                completion.invoke(false, orderId, null, errMsg)
                recheckCount = 0
            } else {
                L.i(TAG, "轮询开始重试订单$orderId")
                // The timer's disposable is tracked too, so deinit also stops a retry that is
                // still waiting.
                val d = Observable.just(0)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribe {
                        checkOrderResult(orderId, completion)
                    }
                compositeDisposable.add(d)
                recheckCount++
            }

        }
        compositeDisposable.add(d)
    }
}

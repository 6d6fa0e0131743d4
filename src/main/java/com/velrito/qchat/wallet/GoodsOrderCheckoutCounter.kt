/*
 * A checkout dialog that buys goods. The factory packs the order JSON, item count and checkout
 * model into fragment arguments, and onCreate reads them back, which parses the goods model.
 * Confirming checkout either opens the password dialog or submits at once. Both paths meet in
 * doWork, which asks the wallet manager to create and pay the order, posts a success event and
 * dismisses the dialog.
 */
package com.velrito.qchat.wallet

import android.os.Bundle
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.manager.pay.model.BaseGoodsModel
import com.velrito.qchat.wallet.dialog.CheckoutCounterDialog
import com.velrito.qchat.wallet.model.CheckoutCounterModel
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class GoodsOrderCheckoutCounter : CheckoutCounterDialog() {
    var count: Int = 0

    // Setting the order JSON re-parses it into the goods model
    var json: String by Delegates.observable("") { property, oldValue, newValue ->
        goodsModel = GsonParser.fromJson(newValue, BaseGoodsModel::class.java)
    }

    var goodsModel: BaseGoodsModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigning the json property rather than goodsModel runs the observer, so goodsModel is
        // parsed before any confirm can reach doWork; a missing argument yields an empty string.
        json = arguments?.getString(PARAM_GOODS_ORDER_JSON) ?: ""
        count = arguments?.getInt(PARAM_GOODS_ORDER_COUNT, 0) ?: 0
    }

    override fun onCheckoutCounterConfirm(payPlatform: Int) {
        when (payPlatform) {
            // Only platform 999 asks for a password first; its doWork call comes later from
            // onPasswordConfirm, while every other platform submits at once with an empty
            // password.
            999 -> {
                toPwdDialog()
            }
            else -> doWork("")
        }
    }

    override fun onPasswordConfirm(passwrod: String) {
        super.onPasswordConfirm(passwrod)
        doWork(passwrod)
    }

    // Guards against submitting the same order twice while a request is running
    private var flag = true

    private fun doWork(passwrod: String) {
        if (flag) {
            flag = false
            (activity as? BaseActivity)?.showProgress("")
            // The callback resets flag, hides progress and dismisses whether or not the request
            // succeeded; only success posts the event, so listeners never hear of failures.
            walletManager.createOrderAndPay(goodsModel!!, count, passwrod, payPlatform) { isSuccess, errorMsg ->
                if (isSuccess) {
                    EventBus.getDefault().post(Event(EVENT_ACTION_GOODS_ORDER_PAY_SUCCESS))
                } else if (errorMsg != null) {
                    // An order that polling could not confirm paid comes with no message;
                    // PayManager has already said "支付失败".
                    QChatToast.getInstance().show(errorMsg)
                }
                flag = true
                (activity as? BaseActivity)?.dismissProgress()
                dismiss()
            }
        }
    }


    companion object {
        const val EVENT_ACTION_GOODS_ORDER_PAY_SUCCESS = "EVENT_ACTION_GOODS_ORDER_PAY_SUCCESS"

        const val PARAM_GOODS_ORDER_JSON = "PARAM_GOODS_ORDER_JSON"
        const val PARAM_GOODS_ORDER_COUNT = "PARAM_GOODS_ORDER_COUNT"

        fun newInstance(json: String, count: Int, checkoutCounterModel: CheckoutCounterModel): GoodsOrderCheckoutCounter {
            val args = Bundle()
            args.putString(PARAM_GOODS_ORDER_JSON, json)
            args.putInt(PARAM_GOODS_ORDER_COUNT, count)
            args.putSerializable("param_checkout_counter_model", checkoutCounterModel)

            val fragment = GoodsOrderCheckoutCounter()
            fragment.arguments = args
            return fragment
        }
    }
}

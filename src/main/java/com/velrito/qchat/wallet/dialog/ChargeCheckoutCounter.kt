/*
 * Checkout dialog for topping up the wallet: confirming sends a recharge through walletManager
 * with the model's money. A flag blocks repeat requests until the callback returns. The callback
 * then dismisses the dialog and the progress indicator. On success it broadcasts the result and
 * finishes the host activity; on failure it shows the message if there is one.
 */
package com.velrito.qchat.wallet.dialog

import android.os.Bundle

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.wallet.model.CheckoutCounterModel

import org.greenrobot.eventbus.EventBus

/**
 * Charge Checkout Counter
 */
class ChargeCheckoutCounter : CheckoutCounterDialog() {

    companion object {
        /**
         * 充值的 checkout counter
         */
        fun newInstance(model: CheckoutCounterModel): ChargeCheckoutCounter {
            val chargeCheckoutCounter = ChargeCheckoutCounter()
            val bundle = Bundle()
            // The model is stored in the arguments bundle, which the system restores when the
            // dialog fragment is recreated.
            bundle.putSerializable("param_checkout_counter_model", model)
            chargeCheckoutCounter.arguments = bundle
            return chargeCheckoutCounter
        }
    }

    /**
     * 防止重复点击发请求的标志
     */
    private var flag = true

    override fun onCheckoutCounterConfirm(payPlatform: Int) {
        doCharge()
    }

    /**
     * 执行充值请求
     */
    private fun doCharge() {
        if (flag) {
            // Cleared before the request starts and set back in the callback on both outcomes, so
            // confirms made while a recharge is pending send nothing.
            flag = false
            (activity as? BaseActivity)?.showProgress("")
            walletManager.recharge(model.money, "", payPlatform) { isSuc, message ->
                flag = true
                dismiss()
                (activity as? BaseActivity)?.dismissProgress()
                if (isSuc) {
                    // Posts param_pay_success on the default EventBus so any subscribed screens
                    // can react before the host activity finishes.
                    EventBus.getDefault().post(Event("param_pay_success"))
                    QChatToast.getInstance().show("充值成功")
                    activity?.finish()
                } else if (message != null) {
                    // An order that polling could not confirm paid comes with no message;
                    // PayManager has already said "支付失败".
                    QChatToast.getInstance().show(message)
                }
            }
        }
    }
}

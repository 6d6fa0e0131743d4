/*
 * Runs the payment step for sending a red packet inside the shared checkout dialog. newInstance
 * packs both models into the arguments bundle, and onCreate reads the red packet back out. The
 * dialog's confirm callbacks lead to doSendPacket, with platform 999 going through the password
 * dialog first. A flag blocks a second request until the wallet call answers, after which the
 * dialog closes and success is announced on EventBus.
 */
package com.velrito.qchat.wallet.redpacket

import android.os.Bundle
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.wallet.dialog.CheckoutCounterDialog
import com.velrito.qchat.wallet.model.CheckoutCounterModel
import org.greenrobot.eventbus.EventBus

class RedPacketCheckoutCounter : CheckoutCounterDialog() {

    companion object {

        const val PARAM_RED_PACKET_MODEL = "param_red_packet_model"
        const val EVENT_SEND_RED_PACKET_SUCCESS = "event_send_red_packet_success"

        fun newInstance(
            checkoutCounterModel: CheckoutCounterModel,
            redPacketMpdel: RedPacketModel
        ): RedPacketCheckoutCounter {
            var dialog = RedPacketCheckoutCounter()
            var arguments = Bundle()
            arguments.putSerializable("param_checkout_counter_model", checkoutCounterModel)
            arguments.putSerializable(PARAM_RED_PACKET_MODEL, redPacketMpdel)
            dialog.arguments = arguments
            return dialog
        }
    }

    private lateinit var redPacketModel: RedPacketModel
    /**
     * False from the moment a send starts until its callback runs, so repeated taps cannot start
     * overlapping requests.
     */
    private var flag = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The dialog must be built through newInstance: with no arguments the lateinit field
            // stays unset and doSendPacket throws when it reads it.
            redPacketModel = it.getSerializable(PARAM_RED_PACKET_MODEL) as RedPacketModel
        }
    }

    override fun onCheckoutCounterConfirm(payPlatform: Int) {
        when (payPlatform) {
            // 余额支付需先输入密码
            999 -> {
                toPwdDialog()
            }

            else -> doSendPacket("")
        }
    }

    override fun onPasswordConfirm(passwrod: String) {
        // Reached after the password dialog, so the entered password goes straight into the send.
        doSendPacket(passwrod)
    }

    private fun doSendPacket(password: String) {
        if (flag) {
            flag = false
            (activity as? BaseActivity)?.showProgress("")
            // payPlatform is read from outside this method, not passed down from
            // onCheckoutCounterConfirm; platforms other than 999 send an empty password.
            walletManager.sendRedPacket(redPacketModel, password, payPlatform) { success, data, errMsg ->
                flag = true
                (activity as? BaseActivity)?.dismissProgress()
                // The dialog closes on failure as well, so a retry means opening the checkout
                // again.
                dismiss()
                if (success) {
                    // Posted only on success: one event asks the password dialog to close, the
                    // other carries this class's public success constant for subscribers.
                    EventBus.getDefault().post(Event("EVENT_ACTION_DISSMISS_PASSWROD_DIALOG"))
                    EventBus.getDefault().post(Event(EVENT_SEND_RED_PACKET_SUCCESS))
                    QChatToast.getInstance().show("发送红包成功")
                } else if (errMsg != null) {
                    // An order that polling could not confirm paid comes with no message;
                    // PayManager has already said "支付失败".
                    QChatToast.getInstance().show(errMsg)
                }
            }
        }
    }

}

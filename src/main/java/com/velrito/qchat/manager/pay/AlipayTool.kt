/*
 * Runs an Alipay SDK payment on a background thread and reports the outcome on the UI thread. The
 * order string goes to PayTask, bound to the current front activity, and the returned map is
 * wrapped in PayResult. Completion gets true only when resultStatus equals "9000". Any other
 * status gives false plus the memo text.
 */
package com.velrito.qchat.manager.pay

import com.alipay.sdk.app.PayTask
import com.velrito.qchat.QChatApplication
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AlipayTool {
    private var callBack: ((Boolean, String?)->Unit)? = null

    fun pay(payStr: String, completion: (Boolean, String?)->Unit) {
        callBack = completion
        doAsync {
            val alipay = PayTask(QChatApplication.INSTANCE.lifecycle.frontActivity)
            val result = alipay.payV2(payStr, true)
            val resultObj = PayResult((result))
            uiThread {
                if (resultObj.resultStatus == "9000") {
                    completion.invoke(true, null)
                } else {
                    completion.invoke(false, resultObj.memo)
                }
            }
        }
    }

    /**
     * Copies only the resultStatus, result and memo keys and ignores the rest. A null map leaves
     * all three null, which pay then reports as failure with a null message.
     */
    inner class PayResult(rawResult: Map<String, String>?) {
        var resultStatus: String? = null
        var result: String? = null
        var memo: String? = null

        init {
            if (rawResult != null) {
                for (key in rawResult.keys) {
                    when (key) {
                        "resultStatus" -> resultStatus = rawResult[key]
                        "result" -> result = rawResult[key]
                        "memo" -> memo = rawResult[key]
                        else -> {
                        }
                    }
                }
            }
        }

    }

}

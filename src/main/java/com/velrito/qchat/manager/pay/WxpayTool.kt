/*
 * Starts a WeChat payment through WeiXinHolder and reports the outcome to the stored completion,
 * either at once when the holder returns a message or later when PaySubject calls payCallback.
 */
package com.velrito.qchat.manager.pay

import android.content.Context

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.WeiXinHolder
import com.velrito.qchat.manager.pay.model.WXPayModel
import com.velrito.thirdparty.pay.IPayObserver
import com.velrito.thirdparty.pay.PaySubject

class WxpayTool : IPayObserver {
  private var callback: ((Boolean, String?) -> Unit)? = null
  private var holder: WeiXinHolder? =
    WeiXinHolder(QChatApplication.INSTANCE as Context)

  init {
    // Replaces any observer registered earlier, so results reach the most recently created
    // instance.
    PaySubject.getInstance().setIPayObserver(this)
  }

  fun pay(payModel: WXPayModel, completion: (Boolean, String?) -> Unit) {
    callback = completion
    holder?.pay(
      payModel.appid,
      payModel.partnerid,
      payModel.prepayid,
      payModel.noncestr,
      payModel.timestamp,
      payModel.pkg,
      payModel.sign
    ) { msg ->
      // a non-null message means the request could not be started
      if (msg != null) {
        callback?.invoke(false, msg)
      }
    }
  }

  override fun payCallback(code: Int, codeStr: String?) {
    // Code 0 is success; any other code fails with codeStr.
    if (code == 0) {
      callback?.invoke(true, null)
    } else {
      callback?.invoke(false, codeStr)
    }
  }
}

/*
 * Wraps the WeChat Open SDK for payments. The constructor creates and registers the API client.
 * pay packs server-supplied order fields into a PayReq and hands it to the WeChat app.
 * verifyPayResult later maps the returned BaseResp to a success flag and message.
 */
package com.velrito.qchat

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WeiXinHolder(context: Context) {
    private val wxapi: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
    init {
        wxapi.registerApp("YOUR_WECHAT_APP_ID")
    }
    fun pay(
            appId: String,
            partnerId: String,
            prepayId: String,
            nonceStr: String,
            timeStamp: String,
            packageValue: String,
            sign: String, completion: (String?) -> Unit) {
        // When WeChat is missing, completion gets a user-facing error string and no request is
        // sent.
        if (!wxapi.isWXAppInstalled) {
            completion("您没有安装微信, 不能使用微信支付")
            return
        }

        val req = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.packageValue = packageValue
            this.sign = sign
        }
        wxapi.sendReq(req)
        // A null result only means the request was dispatched; the payment outcome arrives later
        // as a BaseResp for verifyPayResult.
        completion(null)
    }

    fun verifyPayResult(resp: BaseResp?, callback: ((Boolean, String?) -> Unit)?) {
        // A null response invokes no callback at all.
        if (resp == null) return
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> callback?.invoke(true, null)
            // User cancel and every other error code both report false with the SDK's errStr.
            BaseResp.ErrCode.ERR_USER_CANCEL -> callback?.invoke(false, resp.errStr)
            else -> callback?.invoke(false, resp.errStr)
        }
    }
}

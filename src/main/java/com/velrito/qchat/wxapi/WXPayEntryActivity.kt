/*
 * Handles WeChat payment results the same way the share entry handles share results. The SDK
 * intent from onCreate or onNewIntent goes through handleIntent. onResp then forwards pay
 * responses to PaySubject and finishes the activity. Incoming requests are accepted and ignored.
 */
package com.velrito.qchat.wxapi

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.velrito.thirdparty.pay.PaySubject
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler{

    private lateinit var api : IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

            api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID")
            api.registerApp("YOUR_WECHAT_APP_ID")
            api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }
    override fun onReq(baseReq: BaseReq?) {

    }

    /**
     * Only COMMAND_PAY_BY_WX responses are reported, but every response, reported or not, ends the
     * activity.
     */
    override fun onResp(baseResp: BaseResp) {
        when(baseResp.type){
            ConstantsAPI.COMMAND_PAY_BY_WX ->{
                val code = baseResp.errStr
                // Error codes map onto PaySubject codes. Cancel always sends a fixed message
                // instead of errStr. The denied and send-failed branches fall back to a fixed
                // message only when errStr is null. OK and unsupported pass errStr as is, null
                // included. Unlisted codes notify nobody.
                when(baseResp.errCode){
                        BaseResp.ErrCode.ERR_OK -> PaySubject.getInstance().notifyDataSetChanged(PaySubject.SHARE_CODE_OK,code)
                        BaseResp.ErrCode.ERR_USER_CANCEL -> PaySubject.getInstance().notifyDataSetChanged(PaySubject.SHARE_CODE_USER_CANCEL,"操作已经取消")
                        BaseResp.ErrCode.ERR_AUTH_DENIED,BaseResp.ErrCode.ERR_BAN -> PaySubject.getInstance().notifyDataSetChanged(PaySubject.SHARE_CODE_AUTH_DENIED,code?:"认证被否决")
                        BaseResp.ErrCode.ERR_SENT_FAILED -> PaySubject.getInstance().notifyDataSetChanged(PaySubject.SHARE_CODE_SENT_FAILED,code?:"发送失败")
                        BaseResp.ErrCode.ERR_UNSUPPORT,BaseResp.ErrCode.ERR_COMM -> PaySubject.getInstance().notifyDataSetChanged(PaySubject.SHARE_CODE_UNSUPPORT,code)
                }
            }
        }

        finish()
    }
}

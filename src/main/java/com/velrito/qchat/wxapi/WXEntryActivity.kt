/*
 * Receives WeChat SDK callbacks for this app. On creation and on every new intent, the intent goes
 * to IWXAPI.handleIntent, which calls onReq or onResp on this activity. Share responses are turned
 * into ShareSubject result codes and sent to its observers. The activity finishes after every
 * response, so it only lives for one round trip.
 */
package com.velrito.qchat.wxapi

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.velrito.thirdparty.share.ShareSubject
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private lateinit var api : IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The api must be created and registered here before any handleIntent call; onNewIntent
        // depends on this lateinit field already being set.
        api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID")
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent before that intent is handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }
    override fun onReq(baseReq: BaseReq?) {}

    override fun onResp(baseResp: BaseResp) {
        // Response types other than send-message and auth fall through with no action, but finish
        // still runs.
        when(baseResp.type){
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> share(baseResp)
            ConstantsAPI.COMMAND_SENDAUTH ->  login(baseResp)
        }
        finish()
    }

    private fun share(baseResp: BaseResp){
        val code = baseResp.errStr
        // Maps SDK error codes onto ShareSubject codes. For example, ERR_BAN reaches observers as
        // SHARE_CODE_AUTH_DENIED (2) together with errStr, which may be null. Codes not listed
        // here notify nobody.
        when(baseResp.errCode){
            BaseResp.ErrCode.ERR_OK -> ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_OK,code)
            BaseResp.ErrCode.ERR_USER_CANCEL -> ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_USER_CANCEL,code)
            BaseResp.ErrCode.ERR_AUTH_DENIED,BaseResp.ErrCode.ERR_BAN -> ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_AUTH_DENIED,code)
            BaseResp.ErrCode.ERR_SENT_FAILED -> ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_SENT_FAILED,code)
            BaseResp.ErrCode.ERR_UNSUPPORT,BaseResp.ErrCode.ERR_COMM -> ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_UNSUPPORT,code)
        }
    }

    private fun pay(baseResp: BaseResp){
        Log.e("nadyboy","pay")
    }

    private fun login(baseResp: BaseResp){

    }
}

/*
 * Binds and unbinds an Alipay account for the signed-in user. Binding runs in three steps: the
 * server supplies signed auth parameters for the user's phone, the Alipay SDK runs the user
 * through authorization, and the resulting auth code goes back to the server. Only then is the
 * local account updated. Unbinding asks the server first and clears the local binding on success.
 * Each completion receives a success flag and the server's message, and binding callbacks also
 * receive the parsed SDK result.
 */
package com.velrito.qchat.manager.account

import android.text.TextUtils
import com.alipay.sdk.app.AuthTask
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.deleteAlipayAuth
import com.velrito.qchat.network.http.getAlipayAuth
import com.velrito.qchat.network.http.setupAlipayAuth
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AuthTool {

    fun alipayAuth(completion: (Boolean, AlipayAuthResult?, String?) -> Unit) {
        val currentAccount = accountManager.currentAccount
        val phone = currentAccount?.phone
        // A missing or empty phone fails at once with a fixed message and makes no network call.
        if (phone.isNullOrEmpty()) {
            completion(false, null, "尚未登陆，无法绑定支付宝")
        } else {
            ApiHelper.INSTANCE.getAlipayAuth(phone) { result, params, msg ->
                if (result == ApiResult.SUCCESSFUL && !params.isNullOrEmpty()) {
                    alipayAuth(params, completion)
                } else {
                    completion(false, null, msg)
                }
            }
        }
    }

    private fun alipayAuth(params: String, completion: (Boolean, AlipayAuthResult?, String?) -> Unit) {
        // authV2 blocks until the Alipay flow ends, so it runs off the main thread, and the result
        // is handled back on the UI thread.
        doAsync {
            val lifecycle = QChatApplication.INSTANCE.lifecycle
            // The SDK is started from whichever activity is currently in front.
            val authTask = AuthTask(lifecycle.frontActivity)
            val result = authTask.authV2(params, true)
            val authResult = AlipayAuthResult(result, true)
            val resultStatus = authResult.resultStatus

            uiThread {
                // Both resultStatus "9000" and resultCode "200" must match; any other pair reports
                // failure with the parsed result and no message.
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                    // 获取alipayAuthCode，发送给服务端
                    setupAlipayAuth(authResult, completion)
                } else {
                    // 其他状态值则为授权失败
                    completion(false, authResult, null)
                }
            }
        }
    }

    private fun setupAlipayAuth(authResult: AlipayAuthResult, completion: (Boolean, AlipayAuthResult?, String?) -> Unit) {
        val currentAccount = accountManager.currentAccount
        val phone = currentAccount?.phone
        val authCode = authResult.authCode
        // Without an auth code the server is never contacted.
        if (authCode.isNullOrEmpty()) {
            completion(false, authResult, null)
        } else {
            ApiHelper.INSTANCE.setupAlipayAuth(phone!!, authCode!!) { result, account, errorMsg ->
                val isSuccess = result == ApiResult.SUCCESSFUL
                // The local copy changes only when the server also returns the account.
                if (isSuccess && account != null) {
                    accountManager.updateAlipayAccount(account.phone, account.alipay)
                }
                completion(isSuccess, authResult, errorMsg)
            }
        }
    }

    fun deleteAlipayAuth(completion: (Boolean, String?) -> Unit) {
        // With no current account, completion is never invoked.
        accountManager.currentAccount?.let { account ->
            if (account.alipay != null) {
                ApiHelper.INSTANCE.deleteAlipayAuth(account.phone) { result, errorMsg ->
                    val isSuccess = result == ApiResult.SUCCESSFUL
                    if (isSuccess) {
                        // The local binding is cleared only after the server confirms removal.
                        accountManager.updateAlipayAccount(account.phone, null)
                    }
                    completion(isSuccess, errorMsg)
                }
            } else {
                completion(false, "尚未绑定支付宝")
            }
        }
    }
}

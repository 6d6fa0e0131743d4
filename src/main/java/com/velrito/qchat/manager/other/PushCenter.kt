package com.velrito.qchat.manager.other

import com.velrito.push.QchatPushAgent
import com.velrito.qchat.common.util.L
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.registerToken
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Ties the vendor push token to the signed-in account: after login or registration the token that
 * QchatPushAgent received is uploaded to the account's device information.
 */
class PushCenter private constructor() {

    companion object {
        private const val TAG = "PushCenter"
        /**
         * The vendor SDK may still be registering at login, so an empty token is asked for again
         * this many times, RETRY_DELAY_SECONDS apart.
         */
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_SECONDS = 5L

        val INSTANCE: PushCenter = Singleton.value
    }

    private object Singleton {
        val value = PushCenter()
    }

    private var pending: Disposable? = null

    /**
     * Uploads the current push token for phone; a newer call replaces a pending one.
     */
    fun preparePush(phone: String) {
        pending?.dispose()
        pending = null
        register(phone, MAX_RETRIES)
    }

    private fun register(phone: String, retries: Int) {
        val token = QchatPushAgent.INSTANCE.pushToken
        if (token.isEmpty()) {
            if (retries > 0) {
                pending = Observable.timer(RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
                    .subscribe { register(phone, retries - 1) }
            } else {
                L.e(TAG, "no push token for $phone")
            }
            return
        }
        pending = ApiHelper.INSTANCE.registerToken(phone, token) { result, description ->
            if (result != ApiResult.SUCCESSFUL) {
                L.e(TAG, "registerToken failed: ${description ?: result}")
            }
        }
    }
}

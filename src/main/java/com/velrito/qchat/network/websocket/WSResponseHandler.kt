/*
 * Handles socket traffic. Raw text and local errors become responses through WSResponseFactory. A
 * push-type response or a new connection triggers pulling received packages. A reconnect is
 * allowed only when device authentication returns true. Pulling repeats every 500 ms while a
 * batch's WSIntentProcessor counts add up to at least 10.
 */
package com.velrito.qchat.network.websocket

import com.velrito.qchat.manager.account.deviceManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.network.websocket.core.WSRequest
import com.velrito.qchat.network.websocket.core.WSResponse
import com.velrito.qchat.network.websocket.core.WSResponseHandle
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

// 处理socket包的响应
class WSResponseHandler : WSResponseHandle {

    override fun handle(response: WSResponse) {
        // Type 0 marks a push; other types trigger nothing here.
        if (response.header?.type == 0) {    // push类型
            pullSocketPackages()
        }
    }

    override fun handle(data: String): WSResponse? {
        return WSResponseFactory.createResponse(data)
    }

    override fun handle(error: Int, request: WSRequest): WSResponse {
        return WSResponseFactory.createResponse(request, error)
    }

    // 接收socket消息
    private var disposable: Disposable? = null
    private fun pullSocketPackages() {
        socketProvider.receivePackages { pkgs ->
            var count = 0
            pkgs.forEach {
                count += WSIntentProcessor.process(it)
            }

            // For example, a batch totalling 12 schedules another pull after 500 ms. Disposing the
            // earlier timer keeps only one pull pending.
            if (count >= 10) {
                disposable?.dispose()
                disposable = Observable.just(0).delay(500, TimeUnit.MILLISECONDS).subscribe {
                    pullSocketPackages()
                }
            }
        }
    }

    override fun handleWhenSocketConnected() {
        pullSocketPackages()
    }

    /**
     * The result of authDevice decides whether reconnecting goes ahead.
     */
    override fun handleSocketReconnect(): Boolean {
        return deviceManager.authDevice()
    }
}

/*
 * An abstract WebSocket client that holds the connection state and the callbacks subclasses
 * invoke. Implementations supply connect, disconnect, send and reconnect. Callers register
 * listeners for state changes, incoming text and the reconnect decision. Subclasses schedule
 * retries through reconnect(delay), which runs the abstract reconnect on an RxJava timer.
 */
package com.velrito.qchat.network.websocket.core

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

// websocket客户端 (此类只处理连接逻辑, 与数据处理无关)
abstract class WSClient {

    // socket状态变化事件
    companion object {
        const val EVENT_SOCKET_CONNECTION_CHANGED = "event_socket_connection_changed"

        const val RECONNECT_INTERVAL: Long = 3       // 自动重连时间间隔
        const val CONNECT_TIMEOUT: Long = 30         // socket连接超时时间
        const val TAG = "WSClient"
    }

    // socket的当前状态
    var state: WSState = WSState.NONE
    protected var interrupt: Boolean = false

    // 状态变化闭包
    protected var stateClosure: ((state: WSState) -> Unit)? = null
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun listenState(changed: (state: WSState) -> Unit) {
        stateClosure = changed
    }

    protected var openClosure: ((success: Boolean) -> Unit)? = null
    protected var closeClosure: ((code: Int, reason: String) -> Unit)? = null
    protected var receiveClosure: ((data: String) -> Unit)? = null
    fun receiveData(coming: (data: String) -> Unit) {
        receiveClosure = coming
    }

    // 询问是否需要重连时的闭包
    protected var reconnectClosure: (() -> Boolean)? = null
    /**
     * Only one decider is kept. While none is registered, reconnectClosure stays null.
     */
    fun needReconnect(allow: () -> Boolean) {
        reconnectClosure = allow
    }

    abstract fun connect(completion: ((Boolean) -> Unit)? = null)
    abstract fun disconnect(completion: ((Int, String) -> Unit)? = null)
    abstract fun send(text: String): Boolean

    // 重连
    protected var disposable: Disposable? = null
    abstract fun reconnect()
    /**
     * The delay is in seconds. Disposing the previous timer first means repeated calls leave only
     * the latest reconnect scheduled.
     */
    protected fun reconnect(delay: Long) {
        disposable?.dispose()
        disposable = Observable.just(0).delay(delay, TimeUnit.SECONDS).subscribe {
            reconnect()
        }
    }
}

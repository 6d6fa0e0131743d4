/*
 * Wraps a WebSocket library socket that presents a client identity loaded from a PKCS12 stream,
 * and forwards library callbacks to the closures and state field inherited from WSClient. connect
 * stores the completion and either reports success at once or runs reconnect off the calling
 * thread. reconnect builds the socket once, recreates it on later attempts, and connects
 * asynchronously. The adapter keeps the link alive with a ping on open and another ping five
 * seconds after each pong. Disconnects and errors both fall back to reconnect(3), while the
 * interrupt flag set by disconnect makes reconnect() return early.
 */
package com.velrito.qchat.network.websocket.core

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketState
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.L
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync

/**
 *  WebSocket客户端实现
 */
class WSClient2 (private val url: String, stream: InputStream, key: String): WSClient() {

    /**
     * The SSL context is built during construction, so an exception from getCertificate, such as
     * from a wrong key, escapes the constructor; the timeout is in milliseconds.
     */
    private val factory = WebSocketFactory()
        .setConnectionTimeout(30000)
        .setSSLContext(getCertificate(stream, key))
        .setVerifyHostname(true)

    /**
     * Holds the one pending delayed ping; it is replaced on each pong and disposed by disconnect.
     */
    private var pingDisposable: Disposable? = null

    private val adapter: WebSocketAdapter = object : WebSocketAdapter(){

        override fun onStateChanged(websocket: WebSocket?, newState: WebSocketState?) {
            L.i("WSClient", "STATE: $newState")
            // A null state from the library is ignored rather than mapped.
            newState?.let {
                callStateChanged(it)
            }
        }

        override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
            L.i("WSClient", "OPEN")
            openClosure?.invoke(true)
            // This first ping starts the ping/pong chain that onPongFrame continues.
            websocket?.sendPing()

        }

        override fun onTextMessage(websocket: WebSocket?, text: String?) {
            L.i("WSClient", "RECEIVE: $text")
            text?.let {
                receiveClosure?.invoke(it)
            }
        }

        override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
            L.d("WSClient", "Pong")
            // Disposing the previous timer first keeps at most one scheduled ping, even when pongs
            // arrive close together.
            pingDisposable?.dispose()
            pingDisposable = Observable
                .just(0)
                .delay(5, TimeUnit.SECONDS)
                .subscribe { websocket?.sendPing() }
        }

        override fun onDisconnected(websocket: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
            // The close frame comes from whichever side closed; if it is null, -1 and "unknown"
            // are reported instead.
            val code = when (closedByServer) {
                true -> serverCloseFrame?.closeCode
                false -> clientCloseFrame?.closeCode
            }
            val reason = when (closedByServer) {
                true -> serverCloseFrame?.closeReason
                false -> clientCloseFrame?.closeReason
            }
            L.i("WSClient", "CLOSED: code ${code ?: -1} reason ${reason ?: "unknown"}")
            closeClosure?.invoke(code ?: -1, reason ?: "unknown")
            // Runs after closeClosure, so the caller hears about the close before any reconnect
            // attempt.
            reconnect(3)
        }

        override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
            L.e("WSClient", "FAILURE: ${cause?.message}")
            // Errors take the same reconnect path as disconnects but never call closeClosure.
            reconnect(3)
        }
    }

    private var socket: WebSocket? = null

    override fun connect(completion: ((Boolean) -> Unit)?) {
        // Clearing interrupt lets reconnect run again after an earlier disconnect().
        interrupt = false
        openClosure = completion
        val isOpen = socket?.isOpen ?: false
        if (isOpen) {
            openClosure?.invoke(true)
        } else {
            // The completion is not called here; it fires later from onConnected.
            doAsync {
                reconnect()
            }
        }
    }

    override fun disconnect(completion: ((Int, String) -> Unit)?) {
        closeClosure = completion
        // 1000 is the normal-closure code defined by RFC 6455.
        socket?.disconnect(1000, null)
        interrupt = true
        pingDisposable?.dispose()
    }

    override fun reconnect() {
        // Three guards run in order: the socket is already open, disconnect() has stopped
        // reconnecting, or reconnectClosure returns false, which defers to reconnect(3). A null
        // reconnectClosure counts as permission.
        if (socket?.isOpen == true) {
            return
        }
        if (interrupt) {
            return
        }
        if (reconnectClosure?.invoke() == false) {
            reconnect(3)
            return
        }
        try {
            // A socket instance connects only once, so later attempts use recreate(), which copies
            // its settings and listeners.
            socket = when (socket) {
                null -> factory.createSocket(url).addListener(adapter)
                else -> socket?.recreate()
            }
            socket?.connectAsynchronously()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun send(text: String): Boolean {
        // Nothing is queued: when the socket is not open, the text is dropped and false is
        // returned.
        val openState = socket?.isOpen ?: false
        return if (openState) {
            L.i("WSClient", "SEND: $text")
            socket?.sendText(text)
            true
        } else {
            L.e("WSClient", "SEND FAILED: WebSocket未连接")
            false
        }
    }

    /**
     * 执行状态改变
     */
    private fun callStateChanged(newState: WebSocketState) {
        // For example, the library's CREATED becomes WSState.NONE, and the other four states keep
        // their names.
        val state = when (newState) {
            WebSocketState.CREATED -> WSState.NONE
            WebSocketState.CONNECTING -> WSState.CONNECTING
            WebSocketState.OPEN -> WSState.OPEN
            WebSocketState.CLOSING -> WSState.CLOSING
            WebSocketState.CLOSED -> WSState.CLOSED
        }
        // Only real transitions notify, so a repeated state fires neither stateClosure nor the
        // EventBus event.
        if (this.state != state) {
            this.state = state
            stateClosure?.invoke(state)
            EventBus.getDefault().post(Event("event_socket_connection_changed", state))
        }
    }

    /**
     * 获取证书
     */
    private fun getCertificate(stream: InputStream, key: String): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        // The same key unlocks both the PKCS12 store and the private keys inside it.
        keyStore.load(stream, key.toCharArray())

        val keyManagerFactory = KeyManagerFactory.getInstance("X509")
        keyManagerFactory.init(keyStore, key.toCharArray())

        // A null KeyStore gives the platform's trusted certificates, as in WSClient1, so only the
        // client identity comes from the stream.
        val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustFactory.init(null as KeyStore?)
        // first() throws if the default factory offers no X509TrustManager.
        val trustMgr = trustFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(keyManagerFactory.keyManagers, arrayOf<TrustManager>(trustMgr), SecureRandom())
        return sslContext
    }
}

/*
 * Opens a WebSocket through OkHttp that presents a client certificate read from a PKCS12 stream.
 * The constructor builds the HTTP client, the request and one listener, all reused for every
 * connection attempt. Listener callbacks forward events to the inherited closures and move the
 * state through callStateChanged, which also posts a connection-changed event on the EventBus.
 * Close and failure both call the inherited reconnect(3). connect clears the interrupt flag and
 * disconnect sets it, and reconnect() does nothing while that flag is set.
 */
package com.velrito.qchat.network.websocket.core

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.L
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync

/**
 * The checked exceptions come from setCertificate, which runs inside init. The same key string is
 * used as both the store password and the private-key password.
 */
class WSClient1 @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
) constructor(
        url: String, stream: InputStream, key: String
) : WSClient() {

    private val client: OkHttpClient
    private val request: Request
    private val listener: WebSocketListener
    private var socket: WebSocket? = null

    init {
        val builder = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .pingInterval(5, TimeUnit.SECONDS)
        // Must run before build(), because the built client takes the builder's settings at that
        // moment.
        setCertificate(builder, stream, key)
        client = builder.build()
        request = Request.Builder().url(url).build()
        listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                L.i("WSClient", "OPEN")
                // The open completion runs before the state becomes OPEN.
                openClosure?.invoke(true)
                callStateChanged(WSState.OPEN)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                L.i("WSClient", "RECEIVE: $text")
                receiveClosure?.invoke(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                L.i("WSClient", "CLOSING: code $code reason $reason")
                callStateChanged(WSState.CLOSING)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                L.i("WSClient", "CLOSED: code $code reason $reason")
                closeClosure?.invoke(code, reason)
                callStateChanged(WSState.CLOSED)
                reconnect(3)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                L.e("WSClient", "FAILURE: ${t.message}")
                // Unlike onClosed, this path never calls closeClosure, so a disconnect completion
                // only runs after a clean close.
                callStateChanged(WSState.CLOSED)
                reconnect(3)
            }
        }
    }

    override fun connect(completion: ((Boolean) -> Unit)?) {
        interrupt = false
        openClosure = completion
        // If already open, the completion runs at once on the caller's thread. Otherwise it runs
        // later from onOpen, after reconnect() has run on a background thread through doAsync.
        if (state == WSState.OPEN) openClosure?.invoke(true)
        else doAsync { reconnect() }
    }

    override fun disconnect(completion: ((Int, String) -> Unit)?) {
        closeClosure = completion
        // 1000 is the normal-closure code. Closing finishes asynchronously through onClosing and
        // onClosed.
        socket?.close(1000, null)
        interrupt = true
    }

    override fun reconnect() {
        // Stops a second socket from being opened while one is open or still connecting.
        if (state == WSState.OPEN || state == WSState.CONNECTING) return
        if (interrupt) return
        // the reconnect closure may refuse this attempt; retry later in that case
        if (reconnectClosure?.invoke() == false) {
            reconnect(3)
            return
        }
        callStateChanged(WSState.CONNECTING)
        // Connection happens asynchronously, and its outcome arrives only through the listener.
        socket = client.newWebSocket(request, listener)
    }

    override fun send(text: String): Boolean {
        // Returns false without queueing when not open. A true result only means the text was
        // handed to OkHttp, because the return value of socket.send is not checked.
        if (state != WSState.OPEN) {
            L.e("WSClient", "SEND FAILED: WebSocket未连接")
            return false
        }
        L.i("WSClient", "SEND: $text")
        socket?.send(text)
        return true
    }

    private fun callStateChanged(newState: WSState) {
        // Only real transitions notify. A failure after onClosed has already set CLOSED posts
        // nothing.
        if (state != newState) {
            state = newState
            stateClosure?.invoke(newState)
            EventBus.getDefault().post(Event("event_socket_connection_changed", newState))
        }
    }

    @Throws(
            IOException::class,
            KeyManagementException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            UnrecoverableKeyException::class,
            CertificateException::class
    )
    private fun setCertificate(
            builder: OkHttpClient.Builder,
            stream: InputStream,
            key: String
    ) {

        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(stream, key.toCharArray())
        val keyManager = KeyManagerFactory.getInstance("X509")
        keyManager.init(keyStore, key.toCharArray())

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Passing a null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init(null as KeyStore?)
        // OkHttp's sslSocketFactory overload needs an X509TrustManager alongside the factory.
        val trustManager = trustManagerFactory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .firstOrNull()
                ?: throw KeyStoreException("No X509TrustManager available")

        val context = SSLContext.getInstance("SSL")
        context.init(keyManager.keyManagers, arrayOf(trustManager), SecureRandom())

        builder.sslSocketFactory(context.socketFactory, trustManager)
    }
}

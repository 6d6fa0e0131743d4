/*
 * Sends JSON requests over a WSClient socket and matches each CALLBACK reply to its request by
 * header id, then runs the completion handler stored for that id. The shared collections (the
 * ordered list, the id map and the handler map) are only touched inside tasks posted to
 * providerQueue. send() runs on sendQueue and posts into providerQueue. connect() must come first:
 * it builds the socket, wires the data, state and reconnect listeners, loads stored requests and
 * registers for EventBus network and foreground events. Level 0 requests expire after TIMEOUT
 * seconds, while level > 0 requests are written to the database and stay queued until a SUCCESS
 * deletes them.
 */
package com.velrito.qchat.network.websocket.core

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.DispatchQueue
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.L
import com.velrito.qchat.database.AccountDatabase
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.delete
import com.velrito.qchat.database.getAllRequests
import com.velrito.qchat.database.insert
import com.velrito.qchat.network.NetworkWatcher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WSRequestProvider<T : WSResponseHandle>(handle: T) {
    companion object {
        const val TAG = "WSRequestProvider"
        /**
         * Seconds; enableTimeOut multiplies by 1000, giving a 30 000 ms delay.
         */
        private const val TIMEOUT = 30L
    }

    /**
     * Serialises every read and write of sendingQueue, sendingQueueDic and closureDic.
     */
    private val providerQueue = DispatchQueue("$TAG/providerQueue")
    /**
     * Keeps reconnect() off the thread that posted the EventBus event.
     */
    private val reconnectQueue = DispatchQueue("$TAG/reconnect")
    /**
     * Runs send() bodies one at a time, so state checks and socket writes do not interleave.
     */
    private val sendQueue = DispatchQueue("$TAG/sendQueue")


    // socket相关
    private var socket: WSClient? = null
    internal var id = ""
    private var url: String? = null
    /**
     * Reports the live socket state, or NONE before connect() has created a socket.
     */
    var status: WSState = WSState.NONE
        get() {
            return socket?.state ?: WSState.NONE
        }

    // 数据库 与 待发送队列、数组
    private var db: AccountDatabase? = null
    /**
     * The list keeps send order for re-sending, and the map gives lookup by header id; both stay
     * null until connect's load task runs.
     */
    private var sendingQueue: MutableList<WSRequest>? = null
    private var sendingQueueDic: MutableMap<String, WSRequest>? = null

    // 请求发出后 需要在接受到回调返回之后执行的闭包
    private var closureDic = HashMap<String, ((WSResponse) -> Unit)?>()

    // websocket协议返回每条数据（CALLBACK，SERVER_PUSH）时的处理者
    private val responseHandler = handle


    /**
     * Calling again with the same url returns at once, keeping the existing socket and listeners.
     */
    fun connect(url: String, id: String) {
        if (this.url == url) return
        this.url = url
        this.id = id
        val stream = QChatApplication.INSTANCE.assets.open("client-cert.pfx")
        socket = WSClient1(url, stream, "CLIENT_CERT_PASSWORD")
        // With no network the socket is built but not opened; networkChanged() opens it later.
        if (NetworkWatcher.INSTANCE.networkStatus) {
            socket?.connect()
        }
        socket?.receiveData { data ->
            val response = responseHandler.handle(data) ?: return@receiveData
            if (response.header?.type == WSResponseType.CALLBACK) {
                val uuid = response.header?.id
                // A callback whose id is not queued, such as one answered after timing out, is
                // ignored. The lookup runs on providerQueue, after the putInSendingQueue that
                // send() posted before writing the request, so a fast answer still finds it.
                providerQueue.postRunnable({
                    val request = sendingQueueDic?.get(uuid)
                    if (request != null) {
                        completeRequest(request, response, WSRequestSendState.SUCCESS)
                    }
                })
            } else {
                // 服务器主动push走这
                responseHandler.handle(response)
            }
        }

        socket?.listenState {
            L.i(TAG, "$url 连接状态: $it")
            // On OPEN, queued WAITING requests are flushed before the handler is notified.
            if (it == WSState.OPEN) {
                handleSendingQueue()
                responseHandler.handleWhenSocketConnected()
            } else {
                // A stored request sent on a connection that is gone gets no answer on it, so it
                // waits to be sent again on the next OPEN.
                providerQueue.postRunnable({
                    sendingQueue?.forEach { request ->
                        if (request.level > 0 && request.sendState == WSRequestSendState.SENT) {
                            request.sendState = WSRequestSendState.WAITING
                        }
                    }
                })
            }
        }

        // Unlike reconnect(), the handler's boolean result is not used here.
        socket?.needReconnect {
            responseHandler.handleSocketReconnect()
        }

        // 获取存储器
        providerQueue.postRunnable({
            // Loads only once; clean() resets db, so a later connect() reloads the stored
            // requests.
            if (db == null) {
                db = Database.INSTANCE.account!!
                sendingQueue = db!!.getAllRequests()
                sendingQueueDic = sendingQueue?.associate {
                    it.header.id to it
                } as HashMap<String, WSRequest>?
            }
        })

        EventBus.getDefault().register(this)
    }

    fun disconnect() {
        socket?.disconnect()
    }

    /**
     * Does nothing before connect() or after clean(), and otherwise reconnects only if the handler
     * agrees.
     */
    private fun reconnect() {
        if (url != null) {
            if (responseHandler.handleSocketReconnect()) {
                socket?.connect()
            }
        }
    }

    /**
     * A request already SENT is skipped. Otherwise it is marked WAITING and queued, and if the
     * socket is open it is written and marked SENT when the write succeeds. With the socket closed
     * it waits for the next OPEN flush.
     */
    fun send(request: WSRequest, completionHandler: ((WSResponse) -> Unit)?) {
        sendQueue.postRunnable({
            if (request.sendState == WSRequestSendState.SENT) return@postRunnable
            // Posted before putInSendingQueue's task, so the handler is stored before any reply
            // can be looked up; a null handler is stored as well.
            providerQueue.postRunnable({ closureDic[request.header.id] = completionHandler })
            request.sendState = WSRequestSendState.WAITING
            putInSendingQueue(request)
            if (socket?.state == WSState.OPEN) {
                if (socket?.send(request.json) == true) {
                    request.sendState = WSRequestSendState.SENT
                }
                handleSendingQueue()
            }
        })
    }

    /**
     * Clearing url lets a later connect() with the same url proceed.
     */
    fun clean() {
        disconnect()
        url = null
        db = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * A duplicate id is ignored, so re-sends from handleSendingQueue add no second entry, database
     * row or timer.
     */
    private fun putInSendingQueue(request: WSRequest) {
        providerQueue.postRunnable({
            if (sendingQueueDic?.get(request.header.id) == null) {
                sendingQueueDic?.put(request.header.id, request)
                sendingQueue?.add(request)
                enableTimeOut(request)

                // 将持久化的请求存入数据库
                if (request.level > 0) {
                    db?.run {
                        insert(request)
                    }
                }
            }
        })
    }

    /**
     * Only finished requests (SUCCESS or TIMEOUT) leave the queue.
     */
    private fun moveOutSendingQueue(request: WSRequest) {
        if (request.sendState != WSRequestSendState.SUCCESS &&
            request.sendState != WSRequestSendState.TIMEOUT
        ) return

        // For level > 0, SUCCESS deletes the stored row before removal, and TIMEOUT returns the
        // request to WAITING and keeps it. Level 0 requests are simply removed.
        providerQueue.postRunnable({
            if (request.level > 0) {
                when (request.sendState) {
                    WSRequestSendState.SUCCESS -> {
                        db?.run {
                            delete(request)
                        }
                    }
                    WSRequestSendState.TIMEOUT -> {
                        request.sendState = WSRequestSendState.WAITING
                        return@postRunnable
                    }
                    else -> {
                    }
                }
            }
            sendingQueueDic?.remove(request.header.id)
            sendingQueue?.removeAll {
                it.header.id == request.header.id
            }
        })
    }

    private fun handleSendingQueue() {
        // 把请求队列整理一遍，将请求发送出去。
        providerQueue.postRunnable({
            sendingQueue?.forEach {
                // 仅发出等待发送的请求（已经发出但未得到响应的等待超时，重发的由超时后状态改变）
                // Stored requests never time out; they go back to WAITING when the connection drops.
                if (it.sendState == WSRequestSendState.WAITING) {
                    // send() posts to sendQueue, so each re-send runs after this loop ends and
                    // reuses the stored handler.
                    send(it, closureDic[it.header.id])
                }
            }
        })
    }

    /**
     * moveOutSendingQueue posts a further task, so the handler runs before the request leaves the
     * queue; the handler is then dropped, so each id gets at most one call.
     */
    private fun completeRequest(
        request: WSRequest,
        response: WSResponse,
        state: WSRequestSendState
    ) {
        providerQueue.postRunnable({
            request.sendState = state
            moveOutSendingQueue(request)
            closureDic[request.header.id]?.let {
                it(response)
            }
            closureDic.remove(request.header.id)
        })
    }

    /**
     * If a reply arrives within 30 s the state is SUCCESS and the check fails. Otherwise the
     * handler builds a TIMEOUT (999) response that completes the request.
     */
    private fun enableTimeOut(request: WSRequest) {
        if (request.level != 0) return
        providerQueue.postRunnable({
            if (request.sendState == WSRequestSendState.WAITING ||
                request.sendState == WSRequestSendState.SENT
            ) {
                val response = responseHandler.handle(WSResponseCode.TIMEOUT, request)
                completeRequest(request, response, WSRequestSendState.TIMEOUT)
            }
        }, TIMEOUT * 1000)
    }


    // EventBus部分
    // 1. 返回到前台，检查网络状态。
    // 2. 监听到网络状态改变，检查网络状态。
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_application_active" -> {
                networkChanged()
            }
            "event_network_changed" -> {
                networkChanged()
            }
            "event_application_passive" -> {
                disconnect()
            }
        }
    }

    /**
     * With network but in the background, nothing happens until an active event arrives.
     */
    private fun networkChanged() {
        if (!NetworkWatcher.INSTANCE.networkStatus) {
            disconnect()
        } else if (QChatApplication.INSTANCE.lifecycle.foreground) {
            reconnectQueue.postRunnable({
                reconnect()
            })
        }
    }
}

/*
 * Keeps one shared view of connectivity by merging two inputs: system network callbacks set
 * networkStatus, and socket events from EventBus set socketStatus. When either property actually
 * changes value, displayStatus is recomputed and EVENT_CONNECTION_CHANGED is posted. Network
 * transitions also post EVENT_NETWORK_CHANGED. The single instance, reached through INSTANCE,
 * registers itself with both sources as it is built.
 */
package com.velrito.qchat.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.L
import com.velrito.qchat.network.websocket.core.WSState
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NetworkWatcher : ConnectivityManager.NetworkCallback() {
    private var mgr: ConnectivityManager? = null
    /**
     * Starts true, so a first onAvailable after start posts nothing; only real changes trigger a
     * recompute.
     */
    var networkStatus: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) setDisplayStatus()
    }
    var socketStatus: WSState by Delegates.observable(WSState.CONNECTING) { _, old, new ->
        if (old != new) setDisplayStatus()
    }
    var displayStatus =  NetworkDisplayStatus.CONNECTING

    init {
        mgr = QChatApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        mgr?.requestNetwork(NetworkRequest.Builder().build(), this)
        EventBus.getDefault().register(this)
    }

    protected fun finalize() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "event_socket_connection_changed") {
            val status = event.obj1 as? WSState
            // This check and the one in the delegate together mean repeated identical socket
            // events cause no repost.
            if (status != null && status != socketStatus) {
                socketStatus = status
            }
        }
    }

    override fun onAvailable(network: Network?) {
        if (!networkStatus) {
            networkStatus = true
            EventBus.getDefault().post(Event(EVENT_NETWORK_CHANGED))
        }
    }

    override fun onLost(network: Network?) {
        if (networkStatus) {
            networkStatus = false
            EventBus.getDefault().post(Event(EVENT_NETWORK_CHANGED))
        }
    }

    private fun setDisplayStatus() {
        // A lost network wins over the socket state: with no network the result is NONE even if
        // the socket reports OPEN. With a network, only OPEN gives CONNECTED.
        displayStatus =  when {
            !networkStatus -> NetworkDisplayStatus.NONE
            socketStatus == WSState.OPEN -> NetworkDisplayStatus.CONNECTED
            else -> NetworkDisplayStatus.CONNECTING
        }
        L.d(TAG, "当前网络状态: ${displayStatus}")
        EventBus.getDefault().post(Event(EVENT_CONNECTION_CHANGED))
    }

    private object Singleton {
        val value = NetworkWatcher()
    }

    companion object {
        val INSTANCE: NetworkWatcher = Singleton.value
        private const val TAG = "NetworkWatcher"
        const val EVENT_NETWORK_CHANGED = "event_network_changed"
        const val EVENT_CONNECTION_CHANGED = "event_connection_changed"
    }
}

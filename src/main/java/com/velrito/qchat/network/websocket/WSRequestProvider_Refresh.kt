/*
 * Sends a refresh notice for a RefreshModel to the listed receivers and reports whether it
 * succeeded, along with the header's error text.
 */
package com.velrito.qchat.network.websocket

import com.velrito.qchat.manager.other.RefreshModel
import com.velrito.qchat.network.websocket.core.WSRequestProvider
import com.velrito.qchat.network.websocket.core.WSResponseCode
import com.velrito.qchat.network.websocket.core.WSResponse

// 刷新通知
fun WSRequestProvider<*>.sendRefreshNotice(refresh: RefreshModel, receivers: List<String>, completion: (Boolean, String?) -> Unit) {
    // The request carries this provider's own id. A response without a header counts as a failure.
    this.send(WSRequestFactory.createRequestForRefresh(refresh, id, receivers)) { it: WSResponse ->
        completion(it.header?.code == WSResponseCode.SUCCESS, it.header?.error)
    }
}

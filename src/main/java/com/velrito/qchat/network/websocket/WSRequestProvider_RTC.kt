/*
 * Sends an RTC package to the other party of the call.
 */
package com.velrito.qchat.network.websocket

import com.velrito.qchat.manager.rtc.RTCPackage
import com.velrito.qchat.network.websocket.core.WSRequestProvider
import com.velrito.qchat.network.websocket.core.WSResponseCode

fun WSRequestProvider<*>.sendRTC(pkg: RTCPackage, completion: ((Boolean, String?) -> Unit)) {
    // If this provider started the call, the responder is the target; otherwise the originator is,
    // so both sides send through the same function.
    val target = if (pkg.originator == this.id) pkg.responder else pkg.originator
    val request = WSRequestFactory.createRequestForRTC(pkg, this.id, target)
    this.send(request) {
        val success = it.header?.code == WSResponseCode.SUCCESS
        completion.invoke(success, it.header?.error)
    }
}

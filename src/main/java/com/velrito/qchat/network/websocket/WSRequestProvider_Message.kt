/*
 * Sends chat messages, revoke and burn operations and red packet results through a
 * WSRequestProvider, each reporting success only when the response header code equals
 * WSResponseCode.SUCCESS.
 */
package com.velrito.qchat.network.websocket

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.network.websocket.core.WSRequestProvider
import com.velrito.qchat.network.websocket.core.WSResponseCode
import com.velrito.qchat.wallet.redpacket.OpenRedPacketResultModel

fun WSRequestProvider<*>.send(message: MessageModel, session: SessionModel, completion: ((Boolean) -> Unit)) {
    // Receivers are resolved from the session by sessionManager, and revoke below uses the same
    // list.
    val receiver = sessionManager.getReceiver(session)
    val request = WSRequestFactory.createRequestForMessage(message, session, receiver)
    this.send(request) {
        completion.invoke(it.header?.code == WSResponseCode.SUCCESS)
    }
}

fun WSRequestProvider<*>.revoke(message: MessageModel, session: SessionModel, completion: ((Boolean) -> Unit)) {
    val receiver = sessionManager.getReceiver(session)
    val request = WSRequestFactory.createRequestForRemoteOperation(1, message, session, receiver)
    this.send(request) {
        completion.invoke(it.header?.code == WSResponseCode.SUCCESS)
    }
}

fun WSRequestProvider<*>.burn(message: MessageModel, session: SessionModel, completion: ((Boolean) -> Unit)) {
    // Burning notifies only the message's original sender, unlike revoke, which goes to all of the
    // session's receivers.
    val receiver = listOf(message.sender)
    val request = WSRequestFactory.createRequestForRemoteOperation(2, message, session, receiver)
    this.send(request) {
        completion.invoke(it.header?.code == WSResponseCode.SUCCESS)
    }
}

fun WSRequestProvider<*>.sendRedPacketResult(result: OpenRedPacketResultModel, message: MessageModel, completion: ((Boolean, String?) -> Unit)) {
    // The provider's own id is the sender and the sender of the red packet message is the only
    // receiver. The completion also gets the header's error text.
    val request = WSRequestFactory.createRequestForRedPacket(result, this.id, message.sender)
    this.send(request) {
        val success = it.header?.code == WSResponseCode.SUCCESS
        completion.invoke(success, it.header?.error)
    }
}

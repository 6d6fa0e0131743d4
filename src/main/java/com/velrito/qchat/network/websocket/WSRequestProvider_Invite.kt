/*
 * Sends invite notices and invite replies through a WSRequestProvider and reports whether the
 * server answered with the success code, along with the header's error text.
 */
package com.velrito.qchat.network.websocket

import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.network.websocket.core.WSRequestProvider
import com.velrito.qchat.network.websocket.core.WSResponseCode

fun WSRequestProvider<*>.sendInviteNotice(invite: InviteRecordModel, completion: ((Boolean, String?) -> Unit)) {
    val request = WSRequestFactory.createRequestForInvite(invite)
    this.send(request) {
        // A missing header counts as failure and hands a null error to the completion.
        val success = it.header?.code == WSResponseCode.SUCCESS
        completion.invoke(success, it.header?.error)
    }
}

fun WSRequestProvider<*>.sendInviteResult(invite: InviteRecordModel, completion: ((Boolean, String?) -> Unit)) {
    val request = WSRequestFactory.createRequestForInviteReply(invite)
    this.send(request) {
        val success = it.header?.code == WSResponseCode.SUCCESS
        completion.invoke(success, it.header?.error)
    }
}

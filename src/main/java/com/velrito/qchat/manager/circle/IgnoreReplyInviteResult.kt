/*
 * No-op completion for sending the invite result over the socket.
 */
package com.velrito.qchat.manager.circle

internal object IgnoreReplyInviteResult : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
    }
}

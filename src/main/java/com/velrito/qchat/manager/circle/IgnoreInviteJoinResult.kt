/*
 * No-op completion that discards a success flag and message.
 */
package com.velrito.qchat.manager.circle

internal object IgnoreInviteJoinResult : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
    }
}

/*
 * Send progress of a queued request, which the provider compares by name.
 */
package com.velrito.qchat.network.websocket.core

enum class WSRequestSendState(val value: Int) {
    TIMEOUT(0), WAITING(1), SENT(2), SUCCESS(3)
}

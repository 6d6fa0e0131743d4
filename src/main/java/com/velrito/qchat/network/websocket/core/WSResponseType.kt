/*
 * Header message kinds; the provider treats CALLBACK as a reply and any other kind as a push.
 */
package com.velrito.qchat.network.websocket.core

object WSResponseType {
    const val REDIRECT = 0
    const val CALLBACK = 1
    const val SERVER_PUSH = 2
    const val UNKNOWN = -1
}

/*
 * Status codes; the provider passes TIMEOUT to the handler for expired requests.
 */
package com.velrito.qchat.network.websocket.core

object WSResponseCode {
    const val SUCCESS = 200
    const val JSON_ERROR = 998
    const val TIMEOUT = 999
}

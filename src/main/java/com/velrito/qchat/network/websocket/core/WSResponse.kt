/*
 * Parsed server message; its header's type and id route replies to waiting requests.
 */
package com.velrito.qchat.network.websocket.core

class WSResponse {
    var header: WSResponseHeader? = null
    var data: ArrayList<String>? = null

    companion object {
        const val HEADER_KEY = "response"
        const val DATA_KEY = "data"
    }
}

package com.velrito.qchat.network.websocket.core

/**
 * The "response" part of a server frame: id and uri of the request it answers, the frame type
 * (WSResponseType) and the result code (WSResponseCode) with an error text on failure.
 */
class WSResponseHeader {
    var id = ""
    var uri = ""
    var type = WSResponseType.UNKNOWN
    var code = 0
    var error: String? = null
}

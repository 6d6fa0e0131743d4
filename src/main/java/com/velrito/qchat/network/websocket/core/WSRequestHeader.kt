/*
 * Gives each request header a uri and a new random UUID id.
 */
package com.velrito.qchat.network.websocket.core

import java.util.UUID

class WSRequestHeader(uri: String) {
    var uri = uri
    var id = "${UUID.randomUUID()}"
}

/*
 * A generic websocket body whose payload is kept in pkg but read and written by Gson under the
 * JSON key "package". When the constructor runs, pushDevice is replaced with the push agent's ROM
 * type string.
 */
package com.velrito.qchat.network.websocket

import com.google.gson.annotations.SerializedName
import com.velrito.push.QchatPushAgent

class WSBodyContent<T>(
    var intent: Int,
    @SerializedName(value = "package") var pkg: T?,
    var chatType: Int = 0,
    var pushType: Int = 0,
    var pushTitle: String? = null
) {
    var pushDevice = "android"

    init {
        pushDevice = QchatPushAgent.INSTANCE.romTypeString
    }

}

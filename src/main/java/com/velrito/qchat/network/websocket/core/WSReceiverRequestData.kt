/*
 * Wraps a receiver payload so that Gson writes it under the "receiver" key.
 */
package com.velrito.qchat.network.websocket.core

import com.google.gson.annotations.SerializedName

/**
 *  请求携带的额外数据
 *  接收者数据，参数的key为receiver
 */
class WSReceiverRequestData (body: Any): WSRequestData() {
    @SerializedName("receiver")
    var body: Any? = body
}

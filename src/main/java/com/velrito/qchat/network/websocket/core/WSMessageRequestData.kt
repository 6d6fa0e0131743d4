/*
 * Wraps a message payload so that Gson writes it under the "message" key.
 */
package com.velrito.qchat.network.websocket.core

import com.google.gson.annotations.SerializedName

/**
 *  请求携带的额外数据
 *  发送消息专用，参数的key为message
 */
class WSMessageRequestData(body: Any): WSRequestData() {

    @SerializedName("message")
    var body: Any? = body
}

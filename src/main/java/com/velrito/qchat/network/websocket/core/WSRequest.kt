/*
 * Builds one socket request: Gson writes the header, with its uri and random id, under "request"
 * and the data beside it. The transient fields stay out of that JSON, and toEntity copies the id,
 * header, JSON and level into a Request.
 */
package com.velrito.qchat.network.websocket.core

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.common.util.GsonParser

/**
 *  Socket请求
 */
class WSRequest() {

    constructor(uri: String, data: WSRequestData?) : this() {
        this.header = WSRequestHeader(uri)
        this.data = data
        // The JSON is fixed here, so later changes to header or data do not reach json.
        this.json = GsonParser.toJson(this)
    }

    @SerializedName("request")
    var header: WSRequestHeader = WSRequestHeader("")

    private var data: WSRequestData? = null

    @Transient
    var level = 0

    @Transient
    var json = "{}"

    @Transient
    var sendState: WSRequestSendState =
        WSRequestSendState.WAITING

    fun equals(other: WSRequest): Boolean {
        return this.header.id == other.header.id
    }


    fun toEntity(): Request {
        return Request(0, header.id, GsonParser.toJson(header), json, level)
    }

}

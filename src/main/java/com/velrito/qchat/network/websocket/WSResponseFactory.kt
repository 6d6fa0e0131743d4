/*
 * Builds WSResponse objects in two ways: locally, when a request fails on the client side, or by
 * parsing text received from the socket. Local responses echo the request's id and uri and use the
 * CALLBACK type. Parsed responses need a "response" header object and also read a "data" string
 * list.
 */
package com.velrito.qchat.network.websocket

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.network.websocket.core.WSRequest
import com.velrito.qchat.network.websocket.core.WSResponse
import com.velrito.qchat.network.websocket.core.WSResponseCode
import com.velrito.qchat.network.websocket.core.WSResponseHeader
import com.velrito.qchat.network.websocket.core.WSResponseType

object WSResponseFactory {

    // 生成本地错误的响应包
    fun createResponse(request: WSRequest, code: Int): WSResponse {
        val header = WSResponseHeader()
        header.id = request.header.id
        header.uri = request.header.uri
        header.type = WSResponseType.CALLBACK
        header.code = code
        // Only JSON_ERROR and TIMEOUT get a message; any other code leaves error null.
        header.error = when (code) {
            WSResponseCode.JSON_ERROR -> "JSON解析失败"
            WSResponseCode.TIMEOUT -> "请求超时"
            else -> null
        }

        val response = WSResponse()
        response.header = header
        return response
    }

    /**
     * Returns null when the text is not a JSON object, when parsing throws, or when the header
     * cannot be read. Exceptions are printed, not rethrown.
     */
    fun createResponse(data: String): WSResponse? {
        try {
            val jsonObj = JsonParser().parse(data).asJsonObject
            if (jsonObj != null) {
                val header = GsonParser.fromJson(jsonObj.get("response"), WSResponseHeader::class.java)

                if (header != null) {
                    val response = WSResponse()
                    response.header = header
                    // The "data" field is read as a list of strings.
                    response.data = GsonParser.fromJson(jsonObj.get("data"), object : TypeToken<ArrayList<String>>() {})
                    return response
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}

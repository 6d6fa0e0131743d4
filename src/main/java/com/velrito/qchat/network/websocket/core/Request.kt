/*
 * An ObjectBox entity that stores a request as header JSON and body text; toModel turns it back
 * into a WSRequest.
 */
package com.velrito.qchat.network.websocket.core

import com.velrito.qchat.common.util.GsonParser
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Request(
        @Id
        var id: Long = 0,
        var requestId: String,    // 请求ID
        var header: String?,      // 包头
        var json: String?,          // json数据
        var level: Int = 1           // 请求等级（默认为1等级）
) {
    fun toModel(): WSRequest? {
        val headerModel = header?.let { GsonParser.fromJson(it, WSRequestHeader::class.java) }
        // Copied to a local so the null check can smart-cast the mutable property.
        val json = json
        // Returns null unless the header parses and the body is longer than 3 characters, so
        // bodies such as "{}" are dropped.
        if (headerModel != null && json != null && json.length > 3) {
            val request = WSRequest()
            request.header = headerModel
            request.json = json
            request.level = level
            return request
        }
        return null
    }
}

/*
 * Reads a video message's size, extension and URLs from its describe fields and url, and resolves
 * cover and play sources. Each read checks the disk again, returning the local path when its file
 * exists and the remote URL otherwise.
 */
package com.velrito.qchat.chat.model

import com.velrito.qchat.common.hasFile

class MessageVideoMedia(message: MessageModel) {

    var cellUri: String? = null
        get() = if (coverPath.hasFile()) coverPath else coverURL

    var playUri: String? = null
        get() = if (originPath.hasFile()) originPath else originURL

    var haveFile: Boolean? = false
        get() = originPath.hasFile()

    var ext: String
    var width: Int
    var height: Int
    var fileSize: Int
    var coverURL: String? = null
    var originURL: String? = null
    private val coverPath: String
    private val originPath: String

    init {
        coverURL = message.describe4
        originURL = message.url
        coverPath = message.coverPath
        originPath = message.originPath
        ext = message.describe6 ?: ""
        // Missing or non-numeric dimensions fall back to 1, and file size falls back to 0.
        width = (message.describe1 ?: "").toIntOrNull() ?: 1
        height = (message.describe2 ?: "").toIntOrNull() ?: 1
        fileSize = (message.describe3 ?: "").toIntOrNull() ?: 0
    }

}

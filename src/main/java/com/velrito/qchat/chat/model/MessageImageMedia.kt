/*
 * Derives an image message's display source and size from the model's describe fields and URLs,
 * preferring a local file over a remote URL.
 */
package com.velrito.qchat.chat.model

import com.velrito.qchat.common.hasFile

class MessageImageMedia(message: MessageModel) {

    private val originPath = message.originPath
    private val thumbnailPath = message.coverPath

    // Prefers local files; falls back to the original URL for gifs, otherwise the thumbnail URL
    var cellUri: String? = null
        get() {
            return if (originPath.hasFile()) {
                originPath
            } else if (thumbnailPath.hasFile()) {
                thumbnailPath
            } else {
                // The extension check ignores case, so "GIF" also returns the original URL.
                if (ext.equals("gif", true)) {
                    return originURL
                }
                thumbnailURL
            }
        }

    var ext = message.describe6 ?: ""
    /**
     * Missing or non-numeric sizes fall back to 1; for example, describe1 "abc" gives width 1.
     */
    var width = message.describe1?.toIntOrNull() ?: 1
    var height = message.describe2?.toIntOrNull() ?: 1
    var fileSize = message.describe3?.toIntOrNull() ?: 0

    var originURL = message.url
    var thumbnailURL: String? = "${message.url}_1x"
}

/*
 * Derives a location message's map image size, coordinates and display source from the model, with
 * fixed defaults for unparsable coordinates.
 */
package com.velrito.qchat.chat.model

import com.velrito.qchat.common.hasFile

class MessageLocationMedia(message: MessageModel) {

    var width = message.describe1?.toIntOrNull() ?: 0
    var height = message.describe2?.toIntOrNull() ?: 0
    /**
     * Longitude is read from describe3 and latitude from describe5; describe4 is not read here.
     */
    var longitude = message.describe3?.toDoubleOrNull() ?: 106.488914
    var latitude = message.describe5?.toDoubleOrNull() ?: 29.623154

    var originURL = message.url
    var originPath: String? = message.originPath

    // Prefers the local file when it exists, otherwise the original URL
    var cellUri: String? = null
        get() {
            originPath?.let {
                if (it.hasFile()) {
                    return it
                }
            }
            return originURL
        }
}

/*
 * One media entry in a Voiceimg's contents list, made Serializable; type is recomputed on each
 * read with audio taking priority over video, so writes to it have no visible effect.
 */
package com.velrito.qchat.voiceimg.model

import java.io.Serializable

class VIContentModel: Serializable {
    var ext = ""
    // Derived from the media present: 4 = audio, 3 = video, 1 otherwise
    var type = 1
        get() = if (audio != null) 4 else if (video != null) 3 else 1

    var video: String? = null

    var image: String? = null

    var width = 0

    var height = 0

    var audio: String? = null

    var duration = 0

    var fileSize = 0

    var text: String? = null
}

/*
 * Integer codes for media kinds; a new MediaModel's type is 0, which is INVALID.
 */
package com.velrito.qchat.chat.model

object MediaType {
    const val INVALID = 0x00
    const val IMAGE = 0x01
    const val GIF = 0x02
    const val VIDEO = 0x03
    const val AUDIO = 0x04
    const val LOCATION = 0x05
}

/*
 * Integer codes marking a message as sent by me or another.
 */
package com.velrito.qchat.chat.model

object MessageFrom {

    const val ME = 0
    const val OTHER = 1
}

/*
 * Checks message input and returns a MessageError for the problem, or null when it passes.
 */
package com.velrito.qchat.manager.chat

import com.velrito.qchat.chat.model.MediaModel

class MessageFilter {
    fun check(text: String): MessageError? {
        if (text.isNotEmpty()) {
            // Length 4501 still passes; 4502 returns LONG.
            if (text.length > 4500 + 1) return MessageError.LONG
        } else return MessageError.EMPTY
        return null
    }

    fun check(media: MediaModel): MessageError? {
        return null
    }
}

/*
 * Reads a red-packet message: id from describe1, text from content, count from describe2, with 1
 * as the default.
 */
package com.velrito.qchat.chat.model

class MessageRedPacketMedia(message: MessageModel) {

    var rpId : String
    var text : String
    var count : Int

    init {
        rpId = message.describe1 ?: ""
        text = message.content ?: "恭喜发财，大吉大利"
        count = message.describe2?.takeIf { it.isNotEmpty() }?.toInt() ?: 1
    }

    companion object {
        /**
         * True when the received count in describe3, default 0, equals the total in describe2,
         * default 1.
         */
        fun receiveFinished(message: MessageModel): Boolean {
            return (message.describe2?.takeIf { it.isNotEmpty() }?.toInt() ?: 1) == (message.describe3?.takeIf { it.isNotEmpty() }?.toInt() ?: 0)
        }
    }

}

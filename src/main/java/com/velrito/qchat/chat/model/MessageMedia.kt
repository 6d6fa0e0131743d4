/*
 * Groups per-kind views of one message; each is built only on first access, so reading one kind
 * never parses another kind's fields.
 */
package com.velrito.qchat.chat.model

class MessageMedia(message: MessageModel) {
    val image: MessageImageMedia by lazy { MessageImageMedia(message) }
    val video: MessageVideoMedia by lazy { MessageVideoMedia(message) }
    val audio: MessageAudioMedia by lazy { MessageAudioMedia(message) }
    val location: MessageLocationMedia by lazy { MessageLocationMedia(message) }
    val redPacket: MessageRedPacketMedia by lazy { MessageRedPacketMedia(message) }
}

/*
 * Works out how a MessageModel is shown in a list: fixed visibility flags, a formatted send time
 * and a short text summary of the content.
 */
package com.velrito.qchat.chat.model

import com.velrito.qchat.common.toMessageTime

/**
 * 消息显示属性
 */
class MessageAppearance(message: MessageModel) {
    var showTime: Boolean       // 是否显示时间戳
    var showSpacing: Boolean    // 是否显示与历史消息的间距
    var showAvatar: Boolean     // 是否显示头像
    var showName: Boolean       // 是否显示名称, 群聊中成员的名称

    var timestamp: String       // 时间戳
    var displayContent: String? // 显示内容

    init {

        showSpacing = true
        showTime = true
        showAvatar = false
        showName = false
        showSpacing = true

        timestamp = message.sendTime.toMessageTime()

        // Branches are checked in order, so flags outrank type. For example, destroy=1 with type=0
        // shows "[阅后即焚]", not the text. For type 5, only describe1 "0" means a voice call; null or
        // any other value gives a video call. Unlisted types give null.
        displayContent = when {
            (message.destroy != 0) -> "[阅后即焚]"  // 阅后即焚消息显示
            (message.urgent) -> "[鸡毛信]"         // 鸡毛信
            (message.type == 0) -> message.content
            (message.type == 1) -> "[图片]"
            (message.type == 3) -> "[音频]"
            (message.type == 2) -> "[视频]"
            (message.type == 4) -> "[地理位置]"
            (message.type == 5) -> if (message.describe1 == "0")  "[语音通话]" else "[视频通话]"
            (message.type == 6) -> "[红包] " + message.content
            (message.type == 7) -> message.content
            else ->  null
        }
    }
}

/*
 * Lists the reasons a message can fail to send. Each reason has a numeric code, a general text and
 * a text for the send prompt, both chosen from the code when the constant is built.
 */
package com.velrito.qchat.manager.chat

/**
 * 消息发送失败类型枚举
 */
enum class MessageError(val value: Int) {
    EMPTY(0),
    LONG(1),
    LARGE(2),
    UNKNOWN(3);

    val localizedDescription: String?
    val sendingDescription: String

    init {
        // Text is picked by the value code, so UNKNOWN(3) takes the else branch.
        localizedDescription =
            when (value) {
                0 -> "消息内容为空"
                1 -> "消息内容过长"
                2 -> "消息媒体过大"
                else -> "未知错误"
            }
        sendingDescription =
            when (value) {
                0 -> "发送内容不能为空"
                1 -> "发送内容太长"
                2 -> "发送文件过大"
                else -> "未知错误"
            }
    }
}

/*
 * Pulls audio details out of a MessageModel's generic fields.
 */
package com.velrito.qchat.chat.model

class MessageAudioMedia(message: MessageModel) {
    var ext: String
    var duration: Int
    var fileSize: Int
    var text: String?       // 语音转文字的内容
    var audioURL: String?   // 云端下载地址
    var audioPath: String?  // 语音消息在本地的路径

    init {
        ext = ""                            // 语音文件扩展名

        // Parsed as a float, then truncated: "3.7" gives 3, and null or non-numeric text gives 0.
        val duration = message.describe1?.toFloatOrNull()
        this.duration = if (duration == null) 0
                         else duration.toInt()  // 语音长度

        // Must be a whole number: "3000" gives 3000, while "3000.5" or null gives 0.
        val fileSize = message.describe3?.toIntOrNull()
        this.fileSize = if(fileSize == null) 0 else fileSize    // 文件大小

        message.describe6?.let {
            ext = it
        }

        text = message.content

        audioURL = message.url

        audioPath = message.originPath
    }
}

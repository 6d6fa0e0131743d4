/*
 * Stores one chat message as an ObjectBox entity, keyed locally by primaryKey and looked up by the
 * server's id string. The generic describe1 to describe6 slots carry extras whose meaning depends
 * on type; for example, audio messages use slots 1, 3 and 6. toModel copies the stored record into
 * a MessageModel, which MessageAppearance and MessageAudioMedia then read.
 */
package com.velrito.qchat.chat.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index
import io.objectbox.annotation.Unique

@Entity
data class Message(
    @Id
    var primaryKey: Long = 0,          // 数据库主键
    @Index @Unique
    var id: String,                    // 服务器的主键
    var version: String,               // 服务器对该聊天记录的版本号
    var sendTime: Long,                // 发送时间
    var readTime: Long,                // 阅读时间，
    var content: String?,               // 聊天记录的文字内容
    var url: String?,                   // 聊天记录的文件地址, 如图片、视频、音频等
    var sessionId: String,             // 会话ID
    var sessionType: Int,              // 会话类型
    var sender: String,                // 发送这条消息的人
    var source: Int,                   // 发信方式
    var status: Int,                   // 消息状态
    var type: Int,                     // 消息类型, 0:文字；1:图片；2:视频；3:音频；4:地理位置; 5:语音/视频通话; 6:红包;
    var destroy: Int,                  // 阅后即焚，取值为0为非阅后即焚
    var anonymous: Boolean,            // 发送时是否是匿名
    var urgent: Boolean,               // 是否为加急消息

    var describe1: String?,             // 冗余字段1，在音频消息中，它的取值为音频时长（例如："3"）；在通话消息中，"0"表示语音通话
    var describe2: String?,             // 冗余字段2；
    var describe3: String?,             // 冗余字段3，在音频消息中，它的取值为音频大小（例如："3000"）；
    var describe4: String?,             // 冗余字段4
    var describe5: String?,             // 冗余字段5
    var describe6: String?              // 冗余字段6，在音频消息中，它的取值为音频文件扩展名
) {
    /**
     * Builds a fresh MessageModel and copies every constructor field across one by one, including
     * primaryKey, so the model can be matched back to its database row. Any other MessageModel
     * property, such as originPath, keeps whatever MessageModel() gives it.
     */
    fun toModel() :MessageModel {
        val message = MessageModel()
        message.primaryKey = this.primaryKey
        message.id = this.id
        message.version = this.version
        message.sendTime = this.sendTime
        message.readTime = this.readTime
        message.content = this.content
        message.url = this.url
        message.sessionId = this.sessionId
        message.sessionType = this.sessionType
        message.sender = this.sender
        message.source = this.source
        message.status = this.status
        message.type = this.type
        message.destroy = this.destroy
        message.anonymous = this.anonymous
        message.urgent = this.urgent
        message.describe1 = this.describe1
        message.describe2 = this.describe2
        message.describe3 = this.describe3
        message.describe4 = this.describe4
        message.describe5 = this.describe5
        message.describe6 = this.describe6
        return message
    }

}

/*
 * Carries one message event: message id, session id, sender account id and a type code meant to
 * hold a MessageROType value.
 */
package com.velrito.qchat.network.websocket.model

/**
 * 撤回事件类
 */
class MessageROModel {

    //消息ID
    var messageId: String = ""
    //会话ID
    var sessionId: String = ""
    //消息发送用户的AccountId
    var sender: String = ""
    //类型 MessageROType
    var type: Int = 0

    /**
     * Leaves empty strings and type 0, which MessageROType names UNDEFINE.
     */
    constructor()

    constructor(messageId: String, sessionId: String, sender: String, type: Int) {
        this.messageId = messageId
        this.sessionId = sessionId
        this.sender = sender
        this.type = type
    }


}

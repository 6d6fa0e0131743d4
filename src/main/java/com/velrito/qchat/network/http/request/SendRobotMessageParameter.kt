package com.velrito.qchat.network.http.request

/**
 * Request body of the robot chat API (openapi v2): a text input from user `me`.
 */
class SendRobotMessageParameter(me: String, msg: String) {

    // 0 = text input
    val reqType = 0

    val perception = Perception(InputText(msg))

    val userInfo = UserInfo(me)

    class Perception(val inputText: InputText)

    class InputText(val text: String)

    /**
     * No API key is kept in the app; the field stays empty.
     */
    class UserInfo(val userId: String, val apiKey: String = "")
}

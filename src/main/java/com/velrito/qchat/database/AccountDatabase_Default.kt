/*
 * Seeds an account's database once with a built-in robot friend, its session and a greeting
 * message.
 */
package com.velrito.qchat.database

import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.Preference
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.chat.MessageFactory

const val ROBOT_ID = "<\$robot\$>"

fun AccountDatabase.prepareDefaultData() {
    // Stored per account id; it is set before seeding, so a failed seed is not retried.
    var prepared by Preference(id, "default_data_prepared", false)
    if (!prepared) {
        prepared = true
        insertRobot()
    }
}

fun AccountDatabase.insertRobot() {
    val friendModel = FriendModel()
    friendModel.id = ROBOT_ID
    friendModel.name = "奇聊小秘"
    friendModel.avatar = "https://upload1.files.example/filesystem/5c42a990662bbd3705058196"
    friendModel.type = 4
    insertOrReplace(friendModel)

    // The session shares the friend's id and is inserted before the message that references it.
    val sessionModel = SessionModel()
    sessionModel.id = friendModel.id
    sessionModel.type = 2
    insert(sessionModel)
    insert(MessageFactory.createFakeMessage("Hi，你好", sessionModel))
}

/*
 * Builds session models for friends or circles and creates each session's folder on disk before
 * returning it.
 */
package com.velrito.qchat.manager.chat

import com.velrito.qchat.chat.model.SessionModel
import java.io.File

object SessionFactory {
    fun createFriendSession(id: String): SessionModel {
        val sm = SessionModel()
        sm.id = id
        createSessionFolder(sm)
        return sm
    }

    fun createCircleSession(id: String): SessionModel {
        val sm = SessionModel()
        sm.id = id
        // Circle sessions get type 1; friend sessions keep SessionModel's default type.
        sm.type = 1
        createSessionFolder(sm)
        return sm
    }

    fun createSessionFolder(session: SessionModel) {
        val file = File(session.folderPath)
        if (!file.exists()) {
            file.mkdirs()
        }
    }
}

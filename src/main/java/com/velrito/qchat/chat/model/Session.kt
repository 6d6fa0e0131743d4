/*
 * ObjectBox entity storing one chat session, with toModel copying every stored field into a
 * SessionModel; SessionModel.toEntity does the reverse, so any field added here must be added to
 * both.
 */
package com.velrito.qchat.chat.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

@Entity
data class Session constructor(
    @Id
    var primaryKey: Long = 0,
    @Index
    var id: String,
    var type: Int,
    var readTime: Long,
    var lastInput: String,
    var destroy: Int,
    var anonymous: Boolean,
    var urgent: Boolean,
    var atTime: Long
) {

    fun toModel(): SessionModel {
        val model = SessionModel()
        model.primaryKey = primaryKey
        model.id = id
        model.type = type
        model.readTime = readTime
        model.lastInput = lastInput
        model.destroy = destroy
        model.anonymous = anonymous
        model.urgent = urgent
        model.atTime = atTime
        return model
    }

}

/*
 * Stores an invite as an ObjectBox entity and converts it to InviteRecordModel, which carries the
 * same nine fields for JSON; InviteRecordModel.toEntity performs the reverse copy.
 */
package com.velrito.qchat.friend

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class InviteRecord(
    @Id
    var primaryKey: Long = 0,
    var id: String,
    var kind: Int,
    var targetId: String?,
    var originator: String,
    var acceptor: String,
    var content: String,
    var createdTime: Long,
    var status: Int
) {
    /**
     * Copies every field, including primaryKey, so a model converted back with toEntity keeps the
     * same stored row identity.
     */
    fun toModel() = InviteRecordModel()
        .apply {
            primaryKey = this@InviteRecord.primaryKey
            id = this@InviteRecord.id
            kind = this@InviteRecord.kind
            targetId = this@InviteRecord.targetId
            originator = this@InviteRecord.originator
            acceptor = this@InviteRecord.acceptor
            content = this@InviteRecord.content
            createdTime = this@InviteRecord.createdTime
            status = this@InviteRecord.status
        }
}

/*
 * Stores a collected item as an ObjectBox row. toModel copies every field one to one, mirroring
 * CollectionModel.toEntity, so the row's primaryKey survives a round trip between row and model.
 */
package com.velrito.qchat.manager.collection

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

@Entity
data class Collection(
    @Id
    var primaryKey: Long = 0L,
    @Index
    var id: String,
    var createdTime: Long,
    var targetId: String?,
    var type: Int,
    var sender: String?,
    var snapshot: String?,
) {
    fun toModel(): CollectionModel {
        val model = CollectionModel()
        model.primaryKey = this.primaryKey
        model.id = this.id
        model.createdTime = this.createdTime
        model.targetId = this.targetId
        model.type = this.type
        model.sender = this.sender
        model.snapshot = this.snapshot
        return model
    }
}

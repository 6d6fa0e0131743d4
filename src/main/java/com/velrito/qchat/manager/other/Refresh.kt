package com.velrito.qchat.manager.other

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * ObjectBox row of a queued refresh notice (entity 14 in MyObjectBox; Refresh_ and RefreshCursor
 * are checked in). A primaryKey of 0 lets ObjectBox assign a new key on put.
 */
@Entity
data class Refresh(
    @Id var primaryKey: Long = 0,
    @Index var id: String?,
    var type: Int
) {

    fun toModel(): RefreshModel {
        val model = RefreshModel()
        model.primaryKey = primaryKey
        model.id = id ?: ""
        model.type = type
        return model
    }
}

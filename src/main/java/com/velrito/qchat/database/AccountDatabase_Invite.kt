/*
 * Queries and stores invite records in an ObjectBox box through AccountDatabase extensions,
 * reusing the stored primary key of a record with the same id so writes replace rather than
 * duplicate it.
 */
package com.velrito.qchat.database

import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.friend.InviteRecord_

fun AccountDatabase.getInviteRecords(
    inviteKind:Int,
    time: Long,
    after: Boolean,
    count:Int,
): List<InviteRecordModel> {
    val b = this.inviteBox.query().equal(InviteRecord_.kind, inviteKind.toLong())
    if (after) {
        b.greater(InviteRecord_.createdTime, time)
    } else {
        b.less(InviteRecord_.createdTime, time)
    }
    b.orderDesc(InviteRecord_.createdTime)
    // Both time bounds are exclusive and results run newest first. With after true and time 100,
    // it returns the newest count records above 100, not the ones closest to 100.
    return b.build().find(0, count.toLong()).map { it.toModel() }
}

fun AccountDatabase.insertOrReplace(models: List<InviteRecordModel>) {
    if (models.isEmpty()) {
        return
    }
    this.boxStore.runInTxAsync({
        val entities = models.map {
            if (it.primaryKey == 0L) {
                it.primaryKey = this.inviteBox.query().equal(InviteRecord_.id, it.id).build()
                    .property(InviteRecord_.primaryKey).findLong() ?: 0L
            }
            it.toEntity()
        }
        this.inviteBox.put(entities)
    }, null)
}


/**
 * Sets status on the caller's model, then writes on the calling thread.
 */
fun AccountDatabase.updateInviteRecord(model: InviteRecordModel, status:Int) {
    model.status = status
    if (model.primaryKey == 0L) {
        model.primaryKey = this.inviteBox.query().equal(InviteRecord_.id, model.id).build().property(InviteRecord_.primaryKey).findLong() ?: 0L
    }
    this.inviteBox.put(model.toEntity())
}

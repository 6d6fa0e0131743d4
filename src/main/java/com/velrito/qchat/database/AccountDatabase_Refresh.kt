/*
 * Reads, batch-writes and deletes RefreshModel rows in refreshBox, identifying a row by its id and
 * type together.
 */
package com.velrito.qchat.database

import com.velrito.qchat.manager.other.RefreshModel
import com.velrito.qchat.manager.other.Refresh_

fun AccountDatabase.getAllRefresh(): MutableList<RefreshModel> {
    val list = ArrayList<RefreshModel>()
    val query = refreshBox.query().build()
    query.find().forEach {
        list.add(it.toModel())
    }
    return list
}

/**
 * An empty list returns before any transaction starts. The write runs in a background transaction
 * and the call returns at once with no completion callback, so a read made right after it may not
 * see the new rows.
 */
fun AccountDatabase.insert(models: List<RefreshModel>) {
    if (models.isEmpty()) {
        return
    }
    boxStore.runInTxAsync({
        val entities = models.map {
            // As with messages, a zero primaryKey is resolved by id and type so an existing row is
            // replaced instead of duplicated.
            if (it.primaryKey == 0L) {
                val query = refreshBox.query().equal(Refresh_.id, it.id).equal(Refresh_.type, it.type.toLong()).build()
                it.primaryKey = query.property(Refresh_.primaryKey).findLong() ?: 0L
            }
            it.toEntity()
        }
        refreshBox.put(entities)
    }, null)
}

/**
 * Removes only the first row matching both id and type.
 */
fun AccountDatabase.delete(model: RefreshModel) {
    val query = refreshBox.query().equal(Refresh_.id, model.id).equal(Refresh_.type, model.type.toLong()).build()
    query.findFirst()?.let(refreshBox::remove)
}

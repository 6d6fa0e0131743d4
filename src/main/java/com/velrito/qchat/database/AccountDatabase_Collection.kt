/*
 * Stores, reads, pages and deletes an account's collection entries in an ObjectBox box, converting
 * with toEntity and toModel. Inserts run in an asynchronous transaction, while reads and deletes
 * run on the calling thread, so a read made right after insert may miss the new rows.
 */
package com.velrito.qchat.database

import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.manager.collection.Collection_

/**
 * Does nothing for an empty list; otherwise each model's primaryKey may be filled in place before
 * it is saved.
 */
fun AccountDatabase.insert(models: List<CollectionModel>) {
    if (models.isEmpty()) return
    boxStore.runInTxAsync({
        collectionBox.put((models.map {
            // Reuse the stored primary key so an existing entry is replaced instead of duplicated
            if (it.primaryKey == 0L) it.primaryKey = collectionBox
                    .query()
                    .equal(Collection_.id, it.id)
                    .build()
                    .property(Collection_.primaryKey)
                    .findLong() ?: 0L
            it.toEntity()
        }))
    }, null)
}

fun AccountDatabase.deleteCollectionByTargetId(tid: String) {
    // Only the first entry with this targetId is removed; any others with the same targetId stay.
    collectionBox.query().equal(Collection_.targetId, tid).build()
            .findFirst()?.let {
                collectionBox.remove(it)
            }
}

fun AccountDatabase.deleteCollectionByCollectionId(cid: String) {
    collectionBox.query().equal(Collection_.id, cid).build()
            .findFirst()?.let {
                collectionBox.remove(it)
            }
}

fun AccountDatabase.deleteAllCollections() {
    collectionBox.removeAll()
}

fun AccountDatabase.getAllCollections(): MutableList<CollectionModel> {
    val list = ArrayList<CollectionModel>()
    // Newest first, by createdTime descending.
    collectionBox.query().orderDesc(Collection_.createdTime).build()
            .find()
            .forEach {
                list.add(it.toModel())
            }
    return list
}

fun AccountDatabase.getCollection(targetId: String): CollectionModel? {
    return collectionBox.query().equal(Collection_.targetId, targetId).build()
            .findFirst()?.toModel()
}

/**
 * With offset 20 and count 10, the 21st to 30th newest matches come back.
 */
fun AccountDatabase.getCollections(text: String, count: Int, offset: Int): MutableList<CollectionModel>? {
    val list = ArrayList<CollectionModel>()
    // Every collection of this account's store is searched, whoever sent it; offset and count page
    // the newest-first results.
    collectionBox.query().contains(Collection_.snapshot, text).orderDesc(Collection_.createdTime).build()
            .find(offset.toLong(), count.toLong())
            .forEach {
                list.add(it.toModel())
            }
    return list
}

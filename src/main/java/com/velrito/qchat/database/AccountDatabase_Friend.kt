/*
 * Extension functions on AccountDatabase that read and write friend and friend-detail rows in
 * ObjectBox boxes. Before each write, a model whose primaryKey is 0 takes the stored key of the
 * row with the same id, so put replaces that row rather than adding a duplicate. The list variants
 * run in runInTxAsync, so they return before the lookups and the write happen.
 */
package com.velrito.qchat.database

import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.friend.FriendDetail_
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.Friend_

/**
 * Sets primaryKey on the caller's object as a side effect. If no row has this id, the key stays 0
 * and put inserts a new row.
 */
fun AccountDatabase.insertOrReplace(model: FriendModel) {
    // Reuse the stored primary key of an existing friend so put() replaces it
    if (model.primaryKey == 0L) {
        model.primaryKey = this.friendBox.query().equal(Friend_.id, model.id).build().property(Friend_.primaryKey).findLong() ?: 0L
    }
    this.friendBox.put(model.toEntity())
}
fun AccountDatabase.insertOrReplace(models:List<FriendModel>) {
    if (models.isEmpty()) {
        return
    }
    // No completion callback is passed, so the caller gets no signal when the batch is stored or
    // fails.
    this.boxStore.runInTxAsync({
        val entities = models.map {
            if (it.primaryKey == 0L) {
                it.primaryKey = this.friendBox.query().equal(Friend_.id, it.id).build().property(Friend_.primaryKey).findLong() ?: 0L
            }
            it.toEntity()
        }
        this.friendBox.put(entities)
    }, null)
}

fun AccountDatabase.update(models: List<FriendModel>, friendType: Int) {
    if (models.isEmpty()) {
        return
    }
    this.boxStore.runInTxAsync({
        val entities = models.map {
            // Changes the caller's models: every one gets friendType before it is converted.
            it.type = friendType
            if (it.primaryKey == 0L) {
                it.primaryKey = this.friendBox.query().equal(Friend_.id, it.id).build().property(Friend_.primaryKey).findLong() ?: 0L
            }
            it.toEntity()
        }
        this.friendBox.put(entities)
    }, null)
}

fun AccountDatabase.update(models: List<FriendModel>) {
    if (models.isEmpty()) {
        return
    }
    this.boxStore.runInTxAsync({
        val entities = models.map {
            if (it.primaryKey == 0L) {
                it.primaryKey = this.friendBox.query().equal(Friend_.id, it.id).build().property(Friend_.primaryKey).findLong() ?: 0L
            }
            it.toEntity()
        }
        this.friendBox.put(entities)
    }, null)
}

fun AccountDatabase.delete(models:List<FriendModel>) {
    if (models.isEmpty()) {
        return
    }
    this.boxStore.runInTxAsync({
        // Rows are removed by the primary key looked up here, so a model's key must match a stored
        // row.
        val entities = models.map {
            if (it.primaryKey == 0L) {
                it.primaryKey = this.friendBox.query().equal(Friend_.id, it.id).build().property(Friend_.primaryKey).findLong() ?: 0L
            }
            it.toEntity()
        }
        this.friendBox.remove(entities)
    }, null)
}

fun AccountDatabase.deleteAllFriends() {
    // Entries of type 4 (robots) are kept
    val es = this.friendBox.query().notEqual(Friend_.type, 4L).build().find()
    this.friendBox.remove(es)
}

fun AccountDatabase.getAllFriends(): List<FriendModel> {
    // There is no filter here, so type 4 rows kept by deleteAllFriends are also returned.
    return this.friendBox.query().build().find().map {
        it.toModel()
    }
}

fun AccountDatabase.getFriendType(fid: String): Int? {
    // Returns null when no friend has this id.
    return this.friendBox.query().equal(Friend_.id, fid).build().property(Friend_.type).findInt()
}

fun AccountDatabase.getFriendPrivacy(fid: String): Int? {
    return this.friendBox.query().equal(Friend_.id, fid).build().property(Friend_.privacy).findInt()
}

fun AccountDatabase.getFriendDetail(id: String): FriendDetailModel? {
    return this.friendDetailBox.query().equal(FriendDetail_.id, id).build().findFirst()?.toModel()
}

/**
 * Does the same lookup and put as the single insertOrReplace, but against the detail box and on
 * the calling thread.
 */
fun AccountDatabase.update(model:FriendDetailModel) {
    if (model.primaryKey == 0L) {
        model.primaryKey = this.friendDetailBox.query().equal(FriendDetail_.id, model.id).build().property(FriendDetail_.primaryKey).findLong() ?: 0L
    }
    this.friendDetailBox.put(model.toEntity())
}

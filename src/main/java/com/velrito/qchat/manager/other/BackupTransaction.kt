package com.velrito.qchat.manager.other

import com.velrito.qchat.manager.collection.CollectionModel

/**
 * The account's server-side backup, returned at login as backupTransaction: the collections and
 * the do-not-disturb list.
 */
class BackupTransaction {
    var collections: List<CollectionModel>? = null
    var blackList: List<BlockerModel>? = null
}

package com.velrito.qchat.network.http.request

import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.manager.other.BlockerModel

/**
 * Body of POST qchat/backup-transaction/{uid}. Each call sets one field; the others stay null and
 * Gson leaves them out, so the server can tell the blockers backup, the collections backup and
 * the privacy setting apart.
 */
class BackupListParameter(
    val blockers: List<BlockerModel>? = null,
    val collections: List<CollectionModel>? = null,
    val extendPrivacy: Boolean? = null
)

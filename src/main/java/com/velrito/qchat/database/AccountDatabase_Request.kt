package com.velrito.qchat.database

import com.velrito.qchat.network.websocket.core.Request_
import com.velrito.qchat.network.websocket.core.WSRequest

fun AccountDatabase.insert(request: WSRequest) {
    requestBox.put(request.toEntity())
}

fun AccountDatabase.getAllRequests(): MutableList<WSRequest> {
    val list = mutableListOf<WSRequest>()
    val query = requestBox.query().order(Request_.id).build()
    query.find().forEach {
        // Rows whose toModel() returns null are skipped, so the result can be shorter than the
        // stored row count.
        it.toModel()?.let { model -> list.add(model) }
    }

    return list
}

fun AccountDatabase.delete(request: WSRequest) {
    val query = requestBox.query().equal(Request_.requestId, request.header.id).build()
    // With no matching requestId (a request answered twice is deleted already), nothing is
    // removed: ObjectBox rejects the id 0.
    val id = query.property(Request_.id).findLong() ?: return
    requestBox.remove(id)
}

/*
 * Reads and writes chat session rows, looking them up by their string id rather than by the
 * ObjectBox primary key. Before calling put, both insert and update look up a missing primary key
 * from the stored row with the same id, so saving a model twice replaces that row instead of
 * adding a second one.
 */
package com.velrito.qchat.database

import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.chat.model.Session_

fun AccountDatabase.insert(model: SessionModel) {
    // If no row is stored for this id, the key stays 0 and put assigns a new one.
    if (model.primaryKey == 0L) {

        val query = sessionBox.query().equal(Session_.id, model.id).build()

        model.primaryKey = query.property(Session_.primaryKey).findLong() ?: 0
    }

    sessionBox.put(model.toEntity())
}

fun AccountDatabase.update(model: SessionModel) {
    if (model.primaryKey == 0L) {
        val query =sessionBox.query().equal(Session_.id, model.id).build()

        model.primaryKey =  query.property(Session_.primaryKey).findLong() ?: 0
    }

    sessionBox.put(model.toEntity())
}

/**
 * A session id with no stored row is ignored.
 */
fun AccountDatabase.update(sessionId: String, lastInput: String, readTime: Long, atTime: Long) {
    val query = sessionBox.query().equal(Session_.id, sessionId).build()
    query.findFirst()?.let {
        it.lastInput = lastInput
        it.readTime = readTime
        it.atTime = atTime
        sessionBox.put(it)
    }
}

fun AccountDatabase.deleteSession(sessionId: String) {
    sessionBox.query().equal(Session_.id, sessionId).build().findFirst()?.let {
            sessionBox.remove(it)
        }

}

fun AccountDatabase.getSession(sessionId: String): SessionModel? {
    return sessionBox.query().equal(Session_.id, sessionId).build().findFirst()?.toModel()
}

/**
 * Sessions come in ascending readTime order, each filled with its unread count and last message
 * through one extra lookup per session.
 */
fun AccountDatabase.getAllSessions(): MutableList<SessionModel> {
    val list = mutableListOf<SessionModel>()
    val query = sessionBox.query().order(Session_.readTime).build()
    query.find().forEach {
        val model = it.toModel()
        model.unread = getUnreadCount(model)
        model.lastMessage = getLastMessage(model.id)
        list.add(model)
    }

    return list
}

/*
 * Extension functions on AccountDatabase that store, update, delete, page and count chat messages
 * in messageBox, converting between MessageModel and the stored entity through toEntity and
 * toModel. Single-message operations find the row by its message id field and act on the first
 * match, doing nothing when none exists. The paging readers return messages ascending by sendTime,
 * and the unread counter compares against a session's readTime.
 */
package com.velrito.qchat.database

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.Message_
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.chat.model.toEntity

/**
 * Writes a row from the model as is; unlike update(model), it does not first look up an existing
 * row by id.
 */
fun AccountDatabase.insert(model: MessageModel) {
    messageBox.put(model.toEntity())
}

/**
 * Changes only the status of the first row with this id and writes it back, and does nothing for a
 * missing id. The Int parameter type selects this overload, so passing a Long selects the readTime
 * version.
 */
fun AccountDatabase.update(messageId: String, messageStatus: Int) {
    val query = messageBox.query().equal(Message_.id, messageId).build()
    query.findFirst()?.let {
        it.status = messageStatus
        messageBox.put(it)
    }
}

fun AccountDatabase.update(messageId: String, readTime: Long) {
    val query = messageBox.query().equal(Message_.id, messageId).build()
    query.findFirst()?.let {
        it.readTime = readTime
        messageBox.put(it)
    }
}

fun AccountDatabase.update(model: MessageModel) {
    // A zero primaryKey is looked up by message id so put replaces the stored row. If no row
    // matches, findLong yields null, the key stays 0 and put inserts a new row.
    if (model.primaryKey == 0L) {
        val query = messageBox.query().equal(Message_.id, model.id).build()
        model.primaryKey = query.property(Message_.primaryKey).findLong() ?: 0L
    }
    messageBox.put(model.toEntity())
}

fun AccountDatabase.updateMessageMedia(model: MessageModel) {
    // Nulls become empty strings, so cleared media fields overwrite the old values. Fields other
    // than url and the six describe values keep what is stored.
    val url = model.url ?: ""
    val describe1 = model.describe1 ?: ""
    val describe2 = model.describe2 ?: ""
    val describe3 = model.describe3 ?: ""
    val describe4 = model.describe4 ?: ""
    val describe5 = model.describe5 ?: ""
    val describe6 = model.describe6 ?: ""
    val query = messageBox.query().equal(Message_.id, model.id).build()
    query.findFirst()?.let {
        it.url = url
        it.describe1 = describe1
        it.describe2 = describe2
        it.describe3 = describe3
        it.describe4 = describe4
        it.describe5 = describe5
        it.describe6 = describe6
        messageBox.put(it)
    }
}

fun AccountDatabase.deleteMessage(messageId: String) {
    val query = messageBox.query().equal(Message_.id, messageId).build()
    query.findFirst()?.let(messageBox::remove)
}

fun AccountDatabase.deleteMessages(sessionId: String) {
    val query = messageBox.query().equal(Message_.sessionId, sessionId).build()
    val list = query.find()
    messageBox.remove(list)
}

fun AccountDatabase.deleteAllMessages() {
    messageBox.removeAll()
}

fun AccountDatabase.getMessage(id: String): MessageModel? {
    val query = messageBox.query().equal(Message_.id, id).build()
    query.findFirst()?.let {
        return it.toModel()
    }
    return null
}

/**
 * Without laterThanTime it sorts newest first, takes count rows and reverses them. With
 * laterThanTime it sorts oldest first from laterThanTime on. Either way the list comes back
 * ascending by sendTime. For example, with sendTimes 1 to 10 and count 3, soonerThanTime 8 gives
 * 7,6,5, reversed to 5,6,7, while laterThanTime 4 gives 4,5,6. A null count returns every match.
 */
fun AccountDatabase.getMessages(sessionId: String,
                                count: Int?,
                                messageTypes: List<Int>? = null,
                                soonerThanTime: Long? = null,
                                laterThanTime: Long? = null): MutableList<MessageModel> {
    val builder = messageBox.query().equal(Message_.sessionId, sessionId)
    if (soonerThanTime != null) {
        builder.less(Message_.sendTime, soonerThanTime)
    }
    val loadFresh = if (laterThanTime != null) {
        // 不能只用 greater，否则会遗漏 sendTime 等于 laterThanTime 的结果，从而导致结果不连续
        builder.greater(Message_.sendTime, laterThanTime).or().equal(Message_.sendTime, laterThanTime)
        false
    } else {
        true
    }
    if (messageTypes != null) {
        // Puts an or between each pair of type filters. The last filter gets no trailing or, so
        // the builder is not left waiting for another condition.
        messageTypes.forEachIndexed { index, type ->
            if (index == messageTypes.size - 1) {
                builder.equal(Message_.type, type.toLong())
            } else {
                builder.equal(Message_.type, type.toLong()).or()
            }
        }
    }
    if (loadFresh) {
        builder.orderDesc(Message_.sendTime)
    } else {
        builder.order(Message_.sendTime)
    }
    val list = ArrayList<MessageModel>()
    if (count != null) {
        builder.build().find(0, count.toLong()).forEach {
            list.add(it.toModel())
        }
    } else {
        builder.build().find().forEach {
            list.add(it.toModel())
        }
    }
    if (loadFresh) {
        list.reverse()
    }
    return list
}

/**
 * Pages the same way as getMessages, but also drops rows whose destroy is nonzero or whose urgent
 * flag is set.
 */
fun AccountDatabase.getNormalMessages(sessionId: String,
                                      count: Int?,
                                      messageTypes: List<Int>? = null,
                                      soonerThanTime: Long? = null,
                                      laterThanTime: Long? = null): MutableList<MessageModel> {
    val builder = messageBox.query().equal(Message_.sessionId, sessionId)
    if (soonerThanTime != null) {
        builder.less(Message_.sendTime, soonerThanTime)
    }
    val loadFresh = if (laterThanTime != null) {
        // 不能只用 greater，否则会遗漏 sendTime 等于 laterThanTime 的结果，从而导致结果不连续
        builder.greater(Message_.sendTime, laterThanTime).or().equal(Message_.sendTime, laterThanTime)
        false
    } else {
        true
    }
    if (messageTypes != null) {
        messageTypes.forEachIndexed { index, type ->
            if (index == messageTypes.size - 1) {
                builder.equal(Message_.type, type.toLong())
            } else {
                builder.equal(Message_.type, type.toLong()).or()
            }
        }
    }
    builder.equal(Message_.destroy, 0L)
    builder.equal(Message_.urgent, false)
    if (loadFresh) {
        builder.orderDesc(Message_.sendTime)
    } else {
        builder.order(Message_.sendTime)
    }
    val list = ArrayList<MessageModel>()
    if (count != null) {
        builder.build().find(0, count.toLong()).forEach {
            list.add(it.toModel())
        }
    } else {
        builder.build().find().forEach {
            list.add(it.toModel())
        }
    }
    if (loadFresh) {
        list.reverse()
    }
    return list
}

/**
 * Returns at most 30 content matches in ascending sendTime, skipping the first offset rows, so
 * each following page needs offset raised by 30.
 */
fun AccountDatabase.searchMessages(text: String,
                                   offset: Int,
                                   sessionId: String): List<MessageModel> {
    val list = ArrayList<MessageModel>()
    val builder = messageBox.query()
    builder.equal(Message_.sessionId, sessionId)
    builder.equal(Message_.urgent, false)
    builder.equal(Message_.destroy, 0L)
    builder.contains(Message_.content, text)
    builder.notEqual(Message_.type, -1).and().notEqual(Message_.type, 5).and().notEqual(Message_.type, 6)
    builder.order(Message_.sendTime)
    val query = builder.build()
    query.find(offset.toLong(), 30).forEach {
        list.add(it.toModel())
    }
    return list
}

fun AccountDatabase.getLastMessage(sessionId: String): MessageModel? {
    // Returns the newest message of the session whose type is above -1.
    val query = messageBox.query().greater(Message_.type, -1).equal(Message_.sessionId, sessionId).orderDesc(Message_.sendTime).build()
    query.findFirst()?.let {
        return it.toModel()
    }
    return null
}

fun AccountDatabase.getUnreadCount(session: SessionModel): Int {
    // Counts rows sent strictly after session.readTime, so a message stamped exactly at readTime
    // counts as read. Rows with a type of -1 or below, or with source 0, are left out of the
    // count.
    val query = messageBox.query().greater(Message_.type, -1).greater(Message_.sendTime, session.readTime).equal(Message_.sessionId, session.id).notEqual(Message_.source, 0L).build()
    return query.count().toInt()
}

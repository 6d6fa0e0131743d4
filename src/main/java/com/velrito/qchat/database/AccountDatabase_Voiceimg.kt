/*
 * Stores and queries voiceimg records for one account in an ObjectBox box, converting between
 * VoiceimgModel and the stored Voiceimg entity through toEntity and toModel. The write paths look
 * up an existing row by id when the model's primaryKey is 0, so that put replaces that row instead
 * of adding a second one. The read paths filter by createdTime, sender or text and return the
 * newest records first.
 */
package com.velrito.qchat.database

import com.velrito.qchat.voiceimg.model.Voiceimg
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.model.Voiceimg_

fun AccountDatabase.update(model: VoiceimgModel) {
    if (model.primaryKey == 0L) {
        val queryBuilder = voiceimgBox.query()
        queryBuilder.equal(Voiceimg_.id, model.id)
        val query = queryBuilder.build()
        // If no row has this id, findLong gives null, the key stays 0, and put inserts a new row.
        model.primaryKey = query.property(Voiceimg_.primaryKey).findLong() ?: 0
    }
    voiceimgBox.put(model.toEntity())
}

fun AccountDatabase.insertOrReplace(models: List<VoiceimgModel>) {
    if (models.isEmpty()) {
        return
    }
    // The lookups and the put run in one background transaction, and a null callback means this
    // function returns before anything is written.
    boxStore.runInTxAsync({
        // Reuse the stored primary key so existing rows are replaced instead of duplicated
        models.forEach {
            if (it.primaryKey == 0L) {
                val query = voiceimgBox.query().equal(Voiceimg_.id, it.id).build()
                // This sets primaryKey on the caller's model objects from the background thread.
                it.primaryKey = query.property(Voiceimg_.primaryKey).findLong() ?: 0
            }
        }
        voiceimgBox.put(models.map(VoiceimgModel::toEntity))
    }, null)
}

/**
 * Comparisons are strict, so a record created exactly at time is excluded. Because results are
 * sorted newest first before the limit, after=true gives the newest matches, not the ones closest
 * to time. For example, with time=100, count=2 and records at 150, 200 and 300, the result is 300
 * and 200.
 */
fun AccountDatabase.getVoiceimgs(time: Long, after: Boolean, count: Int): List<VoiceimgModel> {
    val builder = if (after) {
        voiceimgBox.query().greater(Voiceimg_.createdTime, time)
    } else {
        voiceimgBox.query().less(Voiceimg_.createdTime, time)
    }
    builder.orderDesc(Voiceimg_.createdTime)
    return builder.build().find(0, count.toLong()).map(Voiceimg::toModel)
}

fun AccountDatabase.getVoiceimgs(sender: String, time: Long, after: Boolean, count: Int): List<VoiceimgModel> {
    val builder = voiceimgBox.query().equal(Voiceimg_.sender, sender)
    if (after) {
        builder.greater(Voiceimg_.createdTime, time)
    } else {
        builder.less(Voiceimg_.createdTime, time)
    }
    builder.orderDesc(Voiceimg_.createdTime)
    return builder.build().find(0, count.toLong()).map(Voiceimg::toModel)
}

fun AccountDatabase.getVoiceimgs(userId: String, text: String, count: Int, offset: Int): List<VoiceimgModel>? {
    val ret = ArrayList<VoiceimgModel>()
    val builder = voiceimgBox.query()
    builder.equal(Voiceimg_.sender, userId)
    builder.contains(Voiceimg_.text, text)
    builder.orderDesc(Voiceimg_.createdTime)
    val query = builder.build()
    // Offset skips that many matching rows before taking up to count of them.
    query.find(offset.toLong(), count.toLong()).forEach { ret.add(it.toModel()) }
    return ret
}

fun AccountDatabase.getVoiceimg(vid: String): VoiceimgModel? {
    val builder = voiceimgBox.query()
    builder.equal(Voiceimg_.id, vid)
    val query = builder.build()
    val voiceimg = query.findFirst()
    return voiceimg?.let { it.toModel() }
}

fun AccountDatabase.deleteVoiceimg(vid: String) {
    val builder = voiceimgBox.query()
    builder.equal(Voiceimg_.id, vid)
    val query = builder.build()
    // Only the first match is removed, even if several rows share this id.
    query.findFirst()?.let {
        voiceimgBox.remove(it)
    }
}

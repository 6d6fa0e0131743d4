/*
 * Stores, removes and queries circle moments in the account database. Writes run in a blocking
 * transaction and first resolve any primary key that is still 0 from the moment id. Reads filter
 * by circle, sender, id or text, sort by time, and convert entities to CircleMomentModel. The
 * circle reads use getNewestMoment and getTopMoment to fill in a circle's latest and top moment.
 */
package com.velrito.qchat.database

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.CircleMoment_

fun AccountDatabase.insertOrReplace(models: List<CircleMomentModel>) {
    if (models.isEmpty()) {
        return
    }
    // runInTx blocks until the transaction commits, unlike the asynchronous circle writes, so the
    // rows are stored when this returns.
    boxStore.runInTx {
        // Look up the stored primary key by id so an existing row is replaced
        models.forEach { moment ->
            if (moment.primaryKey == 0L) {
                // A moment with no stored row keeps 0, and put then inserts it as a new row.
                moment.primaryKey = circleMomentBox.query().run { equal(CircleMoment_.id, moment.id);this }.build().property(CircleMoment_.primaryKey).findLong() ?: 0L
            }
        }
        circleMomentBox.put(models.map { it.toEntity() })
    }
}

fun AccountDatabase.delete(models: List<CircleMomentModel>) {
    if (models.isEmpty()) {
        return
    }
    boxStore.runInTx {
        models.forEach { moment ->
            if (moment.primaryKey == 0L) {
                moment.primaryKey = circleMomentBox.query().run { equal(CircleMoment_.id, moment.id);this }.build().property(CircleMoment_.primaryKey).findLong() ?: 0L
            }
        }
        circleMomentBox.remove(models.map { it.toEntity() })
    }
}

fun AccountDatabase.getMomentsForCircle(
    circleId: String,
    time: Long,
    after: Boolean,
    count: Int
): List<CircleMomentModel> {
    val queryBuilder = circleMomentBox.query().run { equal(CircleMoment_.circleId, circleId);this }
    // Both bounds are strict, so a moment created exactly at time is left out.
    if (after)
        queryBuilder.greater(CircleMoment_.createdTime, time)
    else
        queryBuilder.less(CircleMoment_.createdTime, time)

    queryBuilder.orderDesc(CircleMoment_.createdTime)

    val list = arrayListOf<CircleMomentModel>()
    // Results are sorted newest first and capped at count from offset 0, so after=true returns the
    // newest moments past time, not the ones just after it: with moments at 101 to 200, time 100
    // and count 10, it gives 200 down to 191.
    queryBuilder.build().find(0L, count.toLong()).forEach {
        list.add(it.toModel())
    }
    return list
}

fun AccountDatabase.getMomentsForUser(
    userId: String,
    time: Long,
    after: Boolean,
    count: Int
): List<CircleMomentModel> {
    val queryBuilder = circleMomentBox.query().run { equal(CircleMoment_.sender, userId);this }
    if (after)
        queryBuilder.greater(CircleMoment_.createdTime, time)
    else
        queryBuilder.less(CircleMoment_.createdTime, time)

    queryBuilder.orderDesc(CircleMoment_.createdTime)

    val list = arrayListOf<CircleMomentModel>()
    queryBuilder.build().find(0L, count.toLong()).forEach {
        list.add(it.toModel())
    }
    return list
}

fun AccountDatabase.getMoments(
    userId: String,
    text: String,
    count: Int,
    offset: Int
): List<CircleMomentModel>? {
    val list = ArrayList<CircleMomentModel>()
    circleMomentBox.query().run {
        equal(CircleMoment_.sender, userId)
        contains(CircleMoment_.text, text)
        orderDesc(CircleMoment_.createdTime)
        this
    }.build().find(offset.toLong(), count.toLong()).forEach {
        list.add(it.toModel())
    }
    return list
}

fun AccountDatabase.getNewestMoment(circleId: String): CircleMomentModel? {
    return circleMomentBox.query().run { equal(CircleMoment_.circleId, circleId);this }
        .orderDesc(CircleMoment_.createdTime).build().findFirst()?.toModel()
}

fun AccountDatabase.getTopMoment(circleId: String): CircleMomentModel? {
    return circleMomentBox.query().let {
        it.equal(CircleMoment_.circleId, circleId)
        // A topTime of 0 excludes a moment; among the rest, the highest topTime comes first.
        it.notEqual(CircleMoment_.topTime, 0L)
        it.orderDesc(CircleMoment_.topTime)
        it
    }.build().findFirst()?.toModel()
}

fun AccountDatabase.getMoment(momentId: String): CircleMomentModel? {
    return circleMomentBox.query().run { equal(CircleMoment_.id, momentId);this }.build()
        .findFirst()?.toModel()
}

/*
 * Reads and writes stored circles in the account database. Reads turn each stored Circle entity
 * into a CircleModel and fill in its latest and top moment from the moment queries when those are
 * unset. Writes take models, resolve each one's stored primary key from its id when it is still 0,
 * and run in an asynchronous transaction, so they return before the change is stored.
 */
package com.velrito.qchat.database

import com.velrito.qchat.circle.Circle
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.Circle_

fun AccountDatabase.getAllCircles(): MutableList<CircleModel> {
    val list = ArrayList<CircleModel>()
    circleBox.query().build().find().forEach {
        val circle = it.toModel()
        // Each moment field is filled only when the converted model leaves it null, at the cost of
        // one more moment query per circle.
        if (circle.lastMoment == null) {
            circle.lastMoment = getNewestMoment(circle.id)
        }
        if (circle.topMoment == null) {
            circle.topMoment = getTopMoment(circle.id)
        }
        list.add(circle)
    }
    return list
}

fun AccountDatabase.insertOrReplace(models: List<CircleModel>) {
    if (models.isEmpty()) {
        return
    }
    // With a null callback, the caller is told neither when the write finishes nor whether it
    // failed.
    boxStore.runInTxAsync({
        circleBox.put(models.map {
            // Look up the stored primary key by id so an existing row is replaced
            if (it.primaryKey == 0L) {
                // The resolved key is written back into the caller's model; a circle with no
                // stored row keeps 0, which put stores as a new row.
                it.primaryKey = circleBox.query().run { equal(Circle_.id, it.id); this }.build()
                    .property(Circle_.primaryKey).findLong() ?: 0
            }
            it.toEntity()
        })
    }, null)
}

fun AccountDatabase.update(models: List<CircleModel>) {
    if (models.isEmpty()) {
        return
    }
    boxStore.runInTxAsync({
        circleBox.put(models.map {
            if (it.primaryKey == 0L) {
                it.primaryKey = circleBox.query().run { equal(Circle_.id, it.id); this }.build()
                    .property(Circle_.primaryKey).findLong() ?: 0
            }
            it.toEntity()
        })
    }, null)
}

fun AccountDatabase.delete(models: List<CircleModel>) {
    if (models.isEmpty()) {
        return
    }
    boxStore.runInTxAsync({
        circleBox.remove(models.map {
            if (it.primaryKey == 0L) {
                it.primaryKey = circleBox.query().run { equal(Circle_.id, it.id); this }.build()
                    .property(Circle_.primaryKey).findLong() ?: 0
            }
            it.toEntity()
        })
    }, null)
}

fun AccountDatabase.updateCirclesCount(models: List<CircleModel>) {
    if (models.isEmpty()) {
        return
    }
    boxStore.runInTxAsync({
        val list = arrayListOf<Circle>()
        models.forEach {
            // Only the two count fields are copied onto the stored row, so its other fields keep
            // their stored values; ids with no stored row are skipped.
            circleBox.query().run { equal(Circle_.id, it.id); this }.build().findFirst()
                ?.let { circle ->
                    circle.topMomentCount = it.topMomentCount
                    circle.allMomentCount = it.allMomentCount
                    list.add(circle)
                }
        }
        circleBox.put(list)
    }, null)
}

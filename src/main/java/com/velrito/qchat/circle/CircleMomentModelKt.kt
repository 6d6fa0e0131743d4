/*
 * Copies another moment's comments, likes and collects lists by reference.
 */
@file:JvmName("CircleMomentModelKt")

package com.velrito.qchat.circle

fun CircleMomentModel.syncCount(moment: CircleMomentModel) {
    comments = moment.comments
    likes = moment.likes
    collects = moment.collects
}

/*
 * Integer codes stored in type that decide how snapshots get decoded.
 */
package com.velrito.qchat.manager.collection

object CollectionType {
    const val MESSAGE = 0
    const val MOMENT = 1
    const val VI_CONTENT = 2
}

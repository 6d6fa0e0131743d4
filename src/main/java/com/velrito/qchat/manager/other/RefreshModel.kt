package com.velrito.qchat.manager.other

/**
 * A refresh notice ({id, type}), sent to others over the socket and queued until handled.
 * See RefreshCenter.execute for the type codes.
 */
class RefreshModel {

    @Transient
    var primaryKey: Long = 0L

    var id: String = ""

    var type: Int = 0

    fun toEntity(): Refresh {
        return Refresh(primaryKey, id, type)
    }
}

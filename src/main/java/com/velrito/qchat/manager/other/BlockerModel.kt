package com.velrito.qchat.manager.other

/**
 * One do-not-disturb entry: pushes for the session (friend phone or circle id) are blocked since
 * createdTime.
 */
class BlockerModel(
    var sessionId: String = "",
    var createdTime: Long = 0L
)

package com.velrito.qchat.manager.chat

/**
 * A pinned session and when it was pinned; ChatSorter keeps the list as JSON in preferences.
 */
class SessionTopModel(
    var sessionId: String = "",
    var topTime: Long = 0L
)

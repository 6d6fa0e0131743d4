/*
 * In-memory session built by Session.toModel and turned back by toEntity, adding runtime-only
 * state: a statusChanged callback fired when lastMessage or unread change, plus a send id and
 * folder path computed from the current account on each read.
 */
package com.velrito.qchat.chat.model

import com.velrito.qchat.manager.account.accountManager
import kotlin.jvm.Transient
import kotlin.properties.Delegates

class SessionModel{
    @Transient
    var primaryKey: Long = 0L

    var id: String = ""

    var type: Int = 0

    var readTime: Long = 0L

    var lastInput: String = ""

    var destroy: Int = 0

    var anonymous: Boolean = false

    var urgent: Boolean = false

    var atTime: Long = 0L

    /**
     * Invoked after every assignment to lastMessage or unread, even when the new value equals the
     * old one.
     */
    var statusChanged: (() -> Unit)? = null

    var lastMessage: MessageModel? by Delegates.observable(null) { _, _, _ ->
        statusChanged?.invoke()
    }

    var unread: Int by Delegates.observable(0) { _, _, _ ->
        statusChanged?.invoke()
    }

    // Type 0 sends with the current account's phone, other types with the session id
    @Transient
    var idForSend: String = ""
        get() =
            if (type == 0) {
                accountManager.currentAccount?.phone ?: ""
            } else {
                id
            }

    /**
     * For id "abc" and account folder "/data/u1" this yields "/data/u1/Session/abc"; with no
     * current account the prefix becomes "/error".
     */
    @Transient
    var folderPath: String = ""
        get() = (accountManager.currentAccount?.folderPath ?: "/error") + "/Session/" + id

    fun toEntity(): Session {
        return Session(
            primaryKey,
            id,
            type,
            readTime,
            lastInput,
            destroy,
            anonymous,
            urgent,
            atTime
        )
    }

}

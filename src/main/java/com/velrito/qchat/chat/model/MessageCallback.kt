/*
 * Holds a message's play progress, play status and network progress; each assignment calls the
 * matching listener, if set, with the new value.
 */
package com.velrito.qchat.chat.model

import kotlin.properties.Delegates

class MessageCallback {

    /**
     * A change assigned while its listener is null is dropped and not replayed later.
     */
    var playProgress: Int by Delegates.observable(0) { _: Any?, _: Int, newValue: Int -> playProgressChanged?.invoke(newValue) }
    var playStatus: MessagePlayStatus by Delegates.observable(MessagePlayStatus.STOP) { _: Any?, _: MessagePlayStatus, newValue -> playStatusChanged?.invoke(newValue) }
    var netProgress: Int by Delegates.observable(0) { _: Any?, _: Int, newValue: Int -> netProgressChanged?.invoke(newValue) }

    var statusChanged: (() -> Unit)? = null
    var netProgressChanged: ((Int) -> Unit)? = null
    var playProgressChanged: ((Int) -> Unit)? = null
    var playStatusChanged: ((MessagePlayStatus) -> Unit)? = null
}

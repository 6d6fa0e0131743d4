/*
 * Builds the call-record entry shown once a call ends. It copies the parties and media type and
 * chooses a status text for result.
 */
package com.velrito.qchat.manager.rtc

import com.velrito.qchat.common.toDuration
import com.velrito.qchat.manager.account.accountManager

class RTCResult {
    constructor(client: RTCClient, reason: Int) {
        duration = client.totalDuration
        originator = client.originator
        responder = client.responder
        type = client.mediaType

        // The default text offers a redial to the caller and a call-back to the callee.
        result = if (accountManager.currentAccount?.phone == originator) {
            "已取消，点击重拨"
        } else {
            "已取消，点击回拨"
        }
        when (reason) {
            // NONE replaces the cancel text only when a nonzero duration was recorded.
            RTCStopReason.NONE -> {
                if (duration != 0L) {
                    result = "通话结束"
                }
            }
            RTCStopReason.CANCEL -> {
            }
            RTCStopReason.REFUSE -> {
                result = "对方拒绝，点击重拨"
            }
            RTCStopReason.BUSY -> {
                result = "通话结束"
            }
            RTCStopReason.TIMEOUT -> {
                result = "未接听，点击回拨"
            }
            RTCStopReason.FAILED -> {
                result = "呼叫失败"
            }
            else -> {
                // A reason code not listed here blanks the text.
                result = ""
            }
        }
        // Any positive duration overrides the text chosen from the reason, so REFUSE with a
        // duration of 5 still shows the duration text.
        if (duration > 0) {
            result = "通话时长 ${duration.toDuration()}"
        }
    }

    /**
     * A packet on its own yields a missed-call entry with zero duration.
     */
    constructor(pkg: RTCPackage) {
        duration = 0L
        originator = pkg.originator
        responder = pkg.responder
        type = pkg.mediaType
        result = "未接听，点击回拨"
    }

    val duration: Long
    val originator: String
    val responder: String
    val type: Int
    var result: String
}

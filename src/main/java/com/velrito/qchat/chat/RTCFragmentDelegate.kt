/*
 * Declares callbacks that receive a call's session status and its elapsed seconds.
 */
package com.velrito.qchat.chat

import com.velrito.qchat.manager.rtc.RTCSessionStatus

interface RTCFragmentDelegate {
    fun setSessionStatus(status: RTCSessionStatus)
    fun setDuration(seconds: Int)
}

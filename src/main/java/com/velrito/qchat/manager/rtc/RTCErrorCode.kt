/*
 * Error kinds carried by the RTCClientDelegate error callback.
 */
package com.velrito.qchat.manager.rtc

enum class RTCErrorCode {
    UNKNOWN, VIDEO_CREATE_FAILED, SDP_CREATE_FAILED
}

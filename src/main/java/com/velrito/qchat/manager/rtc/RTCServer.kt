/*
 * Holds a server URL with an optional username and password for the RTC connection.
 */
package com.velrito.qchat.manager.rtc

data class RTCServer(
    var url: String,
    var username: String?,
    var password: String?
)

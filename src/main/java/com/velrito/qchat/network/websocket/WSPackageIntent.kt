/*
 * Integer intent codes carried in websocket packages. WSIntentProcessor maps each code to a
 * payload type and an event name, and codes 5 and 6 share one. UNKNOWN matches WSIntentPackage's
 * default of -1.
 */
package com.velrito.qchat.network.websocket

object WSPackageIntent {
    const val NORMAL_MESSAGE = 0
    const val INVITE = 1
    const val INVITE_RESULT = 2
    const val OPERATION_MESSAGE = 3
    const val REFRESH_HORN = 4
    const val RTC_AUDIO = 5
    const val RTC_VIDEO = 6
    const val RED_PACKET_RESULT = 7
    const val UNKNOWN = -1
}

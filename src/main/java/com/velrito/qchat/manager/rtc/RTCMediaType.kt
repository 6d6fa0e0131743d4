/*
 * Defines compile-time integer codes for audio (0) and video (1) media.
 */
package com.velrito.qchat.manager.rtc

object RTCMediaType {
    const val AUDIO = 0
    const val VIDEO = 1
}

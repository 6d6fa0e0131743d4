/*
 * Playback states for message media: stopped, playing or paused.
 */
package com.velrito.qchat.chat.model

enum class MessagePlayStatus {
    STOP,
    PLAY,
    PAUSE
}

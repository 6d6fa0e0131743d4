/*
 * Holds a voice clip's path and duration, both mutable.
 */
package com.velrito.qchat.voice

class PopupVoiceBean(path: String, duration: Int) {
    var path: String = path // 声音ID地址
    var duration: Int = duration // 声音时长
}

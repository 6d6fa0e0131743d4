/*
 * Names mirror IceConnectionState so clientState can map by name; COUNT and WAITING are extra
 * values.
 */
package com.velrito.qchat.manager.rtc

enum class RTCClientState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED, COUNT,WAITING
}

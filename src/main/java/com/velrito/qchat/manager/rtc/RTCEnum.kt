package com.velrito.qchat.manager.rtc

import org.webrtc.PeerConnection

// Maps by enum name; assigning a value has no effect.
inline var PeerConnection.IceConnectionState.clientState: RTCClientState
    get() = RTCClientState.valueOf(this.name)
    set(value) {}

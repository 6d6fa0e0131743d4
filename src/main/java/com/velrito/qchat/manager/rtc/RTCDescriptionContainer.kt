/*
 * Keeps a session description as two plain strings, its SDP text and its type's canonical name,
 * and rebuilds the WebRTC object from them.
 */
package com.velrito.qchat.manager.rtc

import org.webrtc.SessionDescription

class RTCDescriptionContainer {
    var sdp: String = ""
    var type: String = ""

    constructor() {}

    constructor(description: SessionDescription) {
        this.sdp = description.description
        this.type = description.type.canonicalForm()
    }

    fun toDescription(): SessionDescription {
        // type must hold a canonical name, such as one canonicalForm() produced, for
        // fromCanonicalForm to resolve it.
        val sdpType = SessionDescription.Type.fromCanonicalForm(this.type)
        return SessionDescription(sdpType, this.sdp)
    }
}

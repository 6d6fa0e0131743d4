/*
 * Holds an ICE candidate's mid, SDP line and m-line index as mutable properties, so a candidate
 * can be copied out of an IceCandidate and rebuilt with toCandidate.
 */
package com.velrito.qchat.manager.rtc

import org.webrtc.IceCandidate

class RTCCandidateContainer {
    var sdpMid: String? = null
    var sdp = ""
    var sdpMLineIndex: Int = 0

    constructor() {}

    constructor(
        candidate: IceCandidate
    ) {
        this.sdpMid = candidate.sdpMid
        this.sdp = candidate.sdp
        this.sdpMLineIndex = candidate.sdpMLineIndex
    }

    fun toCandidate(): IceCandidate {
        return IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }
}

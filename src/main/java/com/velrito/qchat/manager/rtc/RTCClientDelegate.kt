/*
 * Declares overloaded rtcClient callbacks, each taking the RTCClient plus one payload: a session
 * description, a list of ICE candidates, a session status, sent and received packet counts with a
 * delay, or an error code.
 */
package com.velrito.qchat.manager.rtc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface RTCClientDelegate {

    fun rtcClient(client: RTCClient, sdp: SessionDescription)
    fun rtcClient(client: RTCClient, candidates: List<IceCandidate>)
    fun rtcClient(
        client: RTCClient,
        status: RTCSessionStatus
    )

    fun rtcClient(client: RTCClient, sPackets: Int, rPackets: Int, delay: Int)
    fun rtcClient(client: RTCClient, error: RTCErrorCode)
}

/*
 * Builds the signalling packets sent during a call. Each factory copies the call identity
 * (originator, responder, id, creation time, media type) from an RTCClient or from an earlier
 * packet. It then sets type from RTCPackageType and attaches the payload for that type. sessionId
 * takes the signed-in account's phone, or "error" when no account is set.
 */
package com.velrito.qchat.manager.rtc

import com.velrito.qchat.manager.account.accountManager

class RTCPackage {

    companion object {
        fun createForSdp(sdp: RTCDescriptionContainer, client: RTCClient): RTCPackage {
            val rtcp = RTCPackage()

            rtcp.originator = client.originator
            rtcp.responder = client.responder
            rtcp.id = client.sessionId
            rtcp.createdTime = client.createdTime
            rtcp.mediaType = client.mediaType
            rtcp.sdp = sdp
            rtcp.type = RTCPackageType.SDP
            // sessionId holds the sender's phone, not the call's id; the client's sessionId goes
            // into id instead.
            rtcp.sessionId = accountManager.currentAccount?.phone ?: "error"

            return rtcp
        }

        fun createForCandidates(candidates: List<RTCCandidateContainer>, client: RTCClient): RTCPackage {
            val rtcp = RTCPackage()

            rtcp.originator = client.originator
            rtcp.responder = client.responder
            rtcp.id = client.sessionId
            rtcp.createdTime = client.createdTime
            rtcp.mediaType = client.mediaType
            rtcp.candidates = candidates
            rtcp.type = RTCPackageType.CANDIDATE
            rtcp.sessionId = accountManager.currentAccount?.phone ?: "error"

            return rtcp
        }

        /**
         * Identity comes from pkg when it is given, otherwise from client; when both are null no
         * packet is built and the caller gets null.
         */
        fun createForEnd(reason: Int, pkg: RTCPackage?, client: RTCClient?): RTCPackage? {
            val rtcp = RTCPackage()

            rtcp.type = RTCPackageType.END
            rtcp.reason = reason
            rtcp.sessionId = accountManager.currentAccount?.phone ?: "error"

            if (pkg != null) {
                rtcp.originator = pkg.originator
                rtcp.responder = pkg.responder
                rtcp.id = pkg.id
                rtcp.createdTime = pkg.createdTime
                rtcp.mediaType = pkg.mediaType
            } else if (client != null) {
                rtcp.originator = client.originator
                rtcp.responder = client.responder
                rtcp.id = client.sessionId
                rtcp.createdTime = client.createdTime
                rtcp.mediaType = client.mediaType
            } else {
                return null
            }

            return rtcp
        }
    }

    var originator = ""
    var responder = ""
    /**
     * Only SDP packets fill sdp and only CANDIDATE packets fill candidates; END packets leave both
     * null and set reason instead.
     */
    var candidates: List<RTCCandidateContainer>? = null
    var sdp: RTCDescriptionContainer? = null
    var id = ""
    var createdTime = 0L
    /**
     * Holds an RTCPackageType code; the default 0 is UNKNOWN.
     */
    var type = 0
    var sessionId = ""
    var reason: Int? = null
    var mediaType = 0

}

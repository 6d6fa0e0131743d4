/*
 * Builds the WSRequest objects that the WSRequestProvider extensions send over the websocket.
 * Fetching uses the "/get-message" path with only a receiver id. Every other builder wraps a
 * payload in a WSBodyContent tagged with an integer type and a WSBodyProp holding the id, sender
 * and receivers, then nests both in WSMessageBody and WSMessageRequestData for "/send-message".
 * The remote-operation, invite, invite-reply and refresh requests are given level 1, while the
 * others keep WSRequest's default level. The object holds no state and reads account and circle
 * data from accountManager and circleManager at call time.
 */
package com.velrito.qchat.network.websocket

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.other.RefreshModel
import com.velrito.qchat.manager.rtc.RTCPackage
import com.velrito.qchat.network.websocket.core.WSMessageRequestData
import com.velrito.qchat.network.websocket.core.WSReceiverRequestData
import com.velrito.qchat.network.websocket.core.WSRequest
import com.velrito.qchat.network.websocket.model.MessageROModel
import com.velrito.qchat.wallet.redpacket.OpenRedPacketResultModel

object WSRequestFactory {
    fun createRequestForReceive(receiver: String): WSRequest {
        val data = WSReceiverRequestData(receiver)
        return WSRequest("/get-message", data)
    }

    fun createRequestForMessage(message: MessageModel, session: SessionModel, receivers: List<String>): WSRequest {
        // Circle sessions show the circle name, falling back to the current account's name
        val shownSender = if (session.type == 1) circleManager.getCircle(session.id)?.name
                ?: accountManager.currentAccount?.name else accountManager.currentAccount?.name
        // Content type 0 is the tag this factory uses for chat messages, and the session type is
        // passed through. The shown sender can be null when the circle lookup fails and no account
        // is signed in.
        val content = WSBodyContent(0, message, session.type, 1, shownSender)
        val prop = WSBodyProp(message.id, sender = message.sender, receivers = receivers)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", data)
    }

    fun createRequestForRemoteOperation(messageROType: Int, message: MessageModel, session: SessionModel, receivers: List<String>): WSRequest {
        // The sender is the current account's phone, or an empty string when there is no account.
        // The same value goes into both the payload and the envelope, in place of message.sender.
        val sender = accountManager.currentAccount?.phone ?: ""
        // The payload names the session by idForSend and carries the operation code the caller
        // passes: revoke passes 1 and burn passes 2.
        val model = MessageROModel(message.id, session.idForSend, sender, messageROType)
        val content = WSBodyContent(3, model, session.type)
        val prop = WSBodyProp(message.id, sender = sender, receivers = receivers)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        val request = WSRequest("/send-message", data)
        request.level = 1
        return request
    }

    fun createRequestForInvite(invite: InviteRecordModel): WSRequest {
        val content = WSBodyContent(1, invite)
        // An invite goes from originator to acceptor; the reply below (type 2) reverses the
        // direction so the originator gets the answer.
        val prop = WSBodyProp(invite.id, sender = invite.originator, receivers = listOf(invite.acceptor))
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        val request = WSRequest("/send-message", data)
        request.level = 1
        return request
    }

    fun createRequestForInviteReply(invite: InviteRecordModel): WSRequest {
        val content = WSBodyContent(2, invite)
        val prop = WSBodyProp(invite.id, sender = invite.acceptor, receivers = listOf(invite.originator))
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        val request = WSRequest("/send-message", data)
        request.level = 1
        return request
    }

    fun createRequestForRefresh(refresh: RefreshModel, sender: String, receivers: List<String>): WSRequest {
        val content = WSBodyContent(4, refresh)
        val prop = WSBodyProp(refresh.id, sender = sender, receivers = receivers)
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        val request = WSRequest("/send-message", data)
        request.level = 1
        return request
    }

    fun createRequestForRTC(rtcPackage: RTCPackage, sender: String, receiver: String): WSRequest {
        // A mediaType of 0 gives content type 5 and any other value gives 6, so a package with
        // mediaType 1 is sent as type 6.
        val type = if (rtcPackage.mediaType == 0) 5 else 6
        val content = WSBodyContent(type, rtcPackage, pushType = 1)
        val prop = WSBodyProp(rtcPackage.id, sender = sender, receivers = listOf(receiver))
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", data)
    }

    fun createRequestForRedPacket(rpResult: OpenRedPacketResultModel, sender: String, receiver: String): WSRequest {
        val content = WSBodyContent(7, rpResult)
        // The envelope id is the red packet's messageId, not an id taken from the result.
        val prop = WSBodyProp(rpResult.messageId, sender = sender, receivers = listOf(receiver))
        val body = WSMessageBody(prop, content)
        val data = WSMessageRequestData(body)
        return WSRequest("/send-message", data)
    }
}

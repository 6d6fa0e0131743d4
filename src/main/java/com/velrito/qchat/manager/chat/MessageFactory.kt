/*
 * Builds MessageModel instances for a session from text, media, voice-image content, red packets,
 * info and fake lines, call results, link previews and existing messages. Every builder starts the
 * same way: a new model, a fresh UUID from refreshUUID, and usually the session id and current
 * time, before it fills type-specific fields. The text builder reads shared state from
 * accountManager, circleManager and friendManager to resolve mentions. The media builder moves
 * files from temporary paths to the coverPath and originPath of the new message, after its fields
 * are set.
 */
package com.velrito.qchat.manager.chat

import com.velrito.qchat.chat.model.DescribeURLModel
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.chat.model.coverPath
import com.velrito.qchat.chat.model.originPath
import com.velrito.qchat.chat.model.refreshUUID
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.rtc.RTCResult
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.wallet.redpacket.RedPacketModel
import java.io.File

object MessageFactory {
    /**
     * Only session type 1 triggers the mention scan; for other sessions describe1 is left at its
     * default.
     */
    fun create(text: String, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = System.currentTimeMillis()
        message.content = text

        if (session.type == 1) {
            // Collect the circle members mentioned in the text as "@name"
            val atList = arrayListOf<String>()
            val circleModel = circleManager.getCircle(session.id)
            val me = accountManager.currentAccount?.phone
            // With no circle or no current phone, atList stays empty and describe1 is set to an
            // empty joined string.
            if (circleModel != null && !me.isNullOrEmpty()) {
                val peers = arrayListOf<String>()
                peers.addAll(circleModel.members)
                peers.add(circleModel.creator)
                // removeAll drops every entry equal to the current phone, so the user is never
                // recorded as mentioned, even if the creator is also listed in members.
                peers.removeAll {
                    it == me
                }
                for (peer in peers) {
                    val friendModel = friendManager.getFriend(peer)
                    val pattern = "@${friendModel.name}"
                    // contains is a plain substring test, so "@name" may appear anywhere in the
                    // text.
                    if (text.contains(pattern)) {
                        atList.add(peer)
                    }
                }
            }
            // For example, two matched peers p1 and p2 give describe1 = "p1,p2".
            message.describe1 = atList.joinToString(",")
        }
        return message
    }

    fun create(media: MediaModel, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = System.currentTimeMillis()
        // Media types 1 and 2 both become message type 1, 3 becomes 2, 4 becomes 3 and 5 becomes
        // 4; any other media type leaves type at its default.
        when (media.type) {
            1, 2 -> {
                message.type = 1
                message.describe1 = media.width.toString()
                message.describe2 = media.height.toString()
                message.describe3 = media.fileSize.toString()
                message.describe6 = media.ext
            }
            3 -> {
                message.type = 2
                message.describe1 = media.width.toString()
                message.describe2 = media.height.toString()
                message.describe3 = media.fileSize.toString()
                message.describe6 = media.ext
            }
            4 -> {
                message.type = 3
                message.describe1 = media.duration.toString()
                message.content = media.note
                message.describe6 = media.ext
                message.describe3 = media.fileSize.toString()
            }
            5 -> {
                message.type = 4
                message.describe1 = media.width.toString()
                message.describe2 = media.height.toString()
                // For type 5, describe3 holds longitude rather than file size, and latitude goes
                // in describe5.
                message.describe3 = media.longitude.toString()
                message.describe5 = media.latitude.toString()
                message.describe6 = media.ext
                message.content = media.note
            }
        }

        // copyTo without overwrite throws if the target exists; the catch then prints the error
        // and the temporary cover is not deleted, because delete comes after the copy.
        if (media.coverPath.isNotEmpty()) {
            try {
                val tmpCover = File(media.coverPath)
                val coverFile = File(message.coverPath)
                tmpCover.copyTo(coverFile)
                tmpCover.delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Copy then delete means a failed copy leaves the source file in place; errors are
        // swallowed and the message is still returned.
        try {
            val originFile = File(media.filePath)
            val tmpOrigin = File(message.originPath)

            originFile.copyTo(tmpOrigin)
            originFile.delete()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return message
    }

    fun create(content: VIContentModel, session: SessionModel): MessageModel? {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = System.currentTimeMillis()
        message.describe1 = content.width.toString()
        message.describe2 = content.height.toString()
        message.describe3 = content.fileSize.toString()
        message.describe6 = content.ext
        // Video takes precedence over image; describe4 holds the image in both branches, and null
        // is returned when neither is set.
        when {
            content.video != null -> {
                message.type = 2
                message.url = content.video
                message.describe4 = content.image
            }
            content.image != null -> {
                message.type = 1
                message.url = content.image
                message.describe4 = content.image
            }
            else -> return null
        }
        return message
    }

    fun create(redPacket: RedPacketModel, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        // Send time comes from the red packet's createdTime, not the clock.
        message.sendTime = redPacket.createdTime
        message.content = redPacket.title
        message.describe1 = redPacket.id
        message.describe2 = redPacket.count.toString()
        message.type = 6
        return message
    }

    fun createInfoMessage(info: String, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = System.currentTimeMillis()
        message.content = info
        message.type = -1
        return message
    }

    /**
     * Sender is the session id with source 1 and status 2, the same values createRTCMessage sets
     * when the other side started the call.
     */
    fun createFakeMessage(content: String, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sender = session.id
        message.type = 0
        message.source = 1
        message.content = content
        message.status = 2
        message.sendTime = System.currentTimeMillis()
        return message
    }

    fun createRTCMessage(result: RTCResult): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.type = 5
        message.content = result.result
        message.status = 2
        message.sendTime = System.currentTimeMillis()
        // Result type 0 gives "0"; every other type gives "1".
        message.describe1 = if (result.type == 0) "0" else "1"

        // Without an account or phone, sessionId, sender and source stay unset. If my phone equals
        // the originator, the session is the responder and source is 0; otherwise both session and
        // sender are the originator.
        val me = accountManager.currentAccount
        me?.let {
            val my = me.phone
            if (my != null) {
                if (my == result.originator) {
                    message.sessionId = result.responder
                    message.sender = my
                    message.source = 0
                } else {
                    message.sessionId = result.originator
                    message.sender = result.originator
                    message.source = 1
                }
            }
        }
        return message
    }

    fun create(url: DescribeURLModel, text: String, session: SessionModel): MessageModel {
        val message = MessageModel()
        message.refreshUUID()
        message.sessionId = session.id
        message.sendTime = System.currentTimeMillis()
        message.type = 7
        message.content = text
        // The favicon becomes the message url, while the title and content go to describe1 and
        // describe2.
        message.url = url.favicon
        message.describe1 = url.title
        message.describe2 = url.content
        return message
    }

    fun copy(message: MessageModel, session: SessionModel): MessageModel {
        // A JSON tree round trip produces a new object graph, so edits to the copy do not reach
        // the original.
        val element = GsonParser.toJsonTree(message)
        val messageCopy = GsonParser.fromJson(element, MessageModel::class.java)
        return messageCopy?.let {
            it.refreshUUID()
            it.sendTime = System.currentTimeMillis()
            it.sessionType = session.type
            it.sessionId = session.id
            it.destroy = 0
            it.urgent = false
            it.anonymous = false
            // This return exits copy directly; only when parsing yields null is a blank
            // MessageModel returned, with none of these fields set.
            return it
        } ?: MessageModel()
    }
}

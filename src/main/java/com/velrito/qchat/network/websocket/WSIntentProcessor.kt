/*
 * Decodes a batch of raw JSON objects that share one intent code into typed models and broadcasts
 * them together as one EventBus event. process walks the list, deserializePackage picks the
 * payload type from the intent and keeps only its "package" field, and notificationName picks the
 * event name from the same code. Items that yield no model are dropped, and the event is posted
 * even when no models remain.
 */
package com.velrito.qchat.network.websocket

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.manager.other.RefreshModel
import com.velrito.qchat.manager.rtc.RTCPackage
import com.velrito.qchat.network.websocket.model.MessageROModel
import com.velrito.qchat.wallet.redpacket.OpenRedPacketResultModel
import org.greenrobot.eventbus.EventBus

object WSIntentProcessor {

    /**
     * Returns how many models went into the event, for example three objects where one has a null
     * package give a count of 2.
     */
    fun process(pkg: WSIntentPackage): Int {
        val models : ArrayList<Any> = arrayListOf()
        pkg.pkg.forEach {
            val model = deserializePackage(pkg.intent, it)
            if(model != null) {
                models.add(model)
            }
        }
        val event = Event(notificationName(pkg.intent), models)
        EventBus.getDefault().post(event)
        return models.size
    }

    /**
     * An intent with no branch here, such as -1 or 8, yields null for every item, so the event
     * carries an empty list under the name "UNKNOWN".
     */
    private fun deserializePackage(intent: Int, dic: JsonObject) : Any? {
        var model : Any? = null
        when(intent) {
            0 -> {
                model = GsonParser.fromJson<WSBodyContent<MessageModel>>(dic, object : TypeToken<WSBodyContent<MessageModel>>(){})?.pkg
            }
            1 -> {
                model = GsonParser.fromJson<WSBodyContent<InviteRecordModel>>(dic, object : TypeToken<WSBodyContent<InviteRecordModel>>(){})?.pkg
            }
            // Intents 1 and 2 both decode to InviteRecordModel and differ only in the event name.
            2 -> {
                model = GsonParser.fromJson<WSBodyContent<InviteRecordModel>>(dic, object : TypeToken<WSBodyContent<InviteRecordModel>>(){})?.pkg
            }
            7 -> {
                model = GsonParser.fromJson<WSBodyContent<OpenRedPacketResultModel>>(dic, object : TypeToken<WSBodyContent<OpenRedPacketResultModel>>(){})?.pkg
            }
            3 -> {
                model = GsonParser.fromJson<WSBodyContent<MessageROModel>>(dic, object : TypeToken<WSBodyContent<MessageROModel>>(){})?.pkg
            }
            4 -> {
                model = GsonParser.fromJson<WSBodyContent<RefreshModel>>(dic, object : TypeToken<WSBodyContent<RefreshModel>>(){})?.pkg
            }
            // Audio and video calls share RTCPackage and the event name "RTC", so subscribers
            // cannot tell them apart by the name.
            5,6 -> {
                model = GsonParser.fromJson<WSBodyContent<RTCPackage>>(dic, object : TypeToken<WSBodyContent<RTCPackage>>(){})?.pkg
            }
        }
        return model
    }

    /**
     * The names repeat the constant names in WSPackageIntent, so any new intent needs a branch
     * here and in deserializePackage, or it is posted as "UNKNOWN".
     */
    private fun notificationName(intent: Int) : String {
        var notiName = "UNKNOWN"
        when(intent) {
            0 -> {
                notiName = "NORMAL_MESSAGE"
            }
            1 -> {
                notiName = "INVITE"
            }
            2 -> {
                notiName = "INVITE_RESULT"
            }
            7 -> {
                notiName = "RED_PACKET_RESULT"
            }
            3 -> {
                notiName = "OPERATION_MESSAGE"
            }
            4 -> {
                notiName = "REFRESH_HORN"
            }
            5,6 -> {
                notiName = "RTC"
            }
        }
        return notiName
    }

}

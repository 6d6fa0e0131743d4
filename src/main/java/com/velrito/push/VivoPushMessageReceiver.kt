/*
 * Forwards clicked vivo notifications to the agent and stores the vivo registration id as the
 * shared push token.
 */
package com.velrito.push

import android.content.Context

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {

    /**
     * Only clicks are handled; the agent passes on just the message content.
     */
    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        QchatPushAgent.INSTANCE.handleVivoPushContent(message)
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        println("=======QchatPush vivo regist success:" + regId)
        QchatPushAgent.INSTANCE.pushToken = regId
    }
}

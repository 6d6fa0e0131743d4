/*
 * Push callback handler registered by MainActivity. Each method receives a payload as a JSON
 * string or Bundle. Pass-through payloads (Xiaomi, Huawei) come without a notification of their
 * own, so their title and description are shown on the app's channel; the clicked ones (Xinge,
 * OPPO, vivo) already opened the app and are ignored.
 */
package com.velrito.qchat

import android.os.Bundle

import com.google.gson.JsonParser
import com.velrito.push.PushInterface
import com.velrito.push.QchatPushAgent

class PushInterfaceImpl : PushInterface {

    override fun onXingeContent(json: String) {

    }

    override fun onXiaomiContent(json: String) {
        showNotification(json)
    }

    override fun onHuaweiContent(json: String) {
        showNotification(json)
    }

    override fun onOppoContent(extras: Bundle) {

    }

    override fun onVivoContent(json: String) {

    }

    private fun showNotification(json: String) {
        val payload = JsonParser().parse(json).asJsonObject
        QchatPushAgent.INSTANCE.showNotification(QChatApplication.INSTANCE, payload.get("title").asString,
                payload.get("description").asString, R.mipmap.ic_launcher)
    }

}

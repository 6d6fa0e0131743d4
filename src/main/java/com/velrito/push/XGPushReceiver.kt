/*
 * Receives Xinge callbacks but acts only on notification clicks, forwarding the clicked content to
 * the agent. Every other callback is empty, so shown notifications, text messages and tag or
 * registration results are ignored here.
 */
package com.velrito.push

import android.content.Context

import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class XGPushReceiver : XGPushBaseReceiver() {

    /**
     * The Xinge token is stored by the registration callback in QchatPushAgent, not here.
     */
    override fun onRegisterResult(p0: Context?, p1: Int, p2: XGPushRegisterResult?) {
    }

    override fun onDeleteTagResult(p0: Context?, p1: Int, p2: String?) {
    }

    override fun onSetTagResult(p0: Context?, p1: Int, p2: String?) {
    }

    override fun onTextMessage(p0: Context?, p1: XGPushTextMessage?) {
    }

    override fun onNotifactionClickedResult(p0: Context, p1: XGPushClickedResult) {
        QchatPushAgent.INSTANCE.handleXingePushContent(p1.content)
    }

    override fun onNotifactionShowedResult(p0: Context?, p1: XGPushShowedResult?) {
    }

    override fun onUnregisterResult(p0: Context?, p1: Int) {
    }
}

/*
 * Receives Huawei push callbacks. It stores the token on the shared agent and decodes message
 * bytes as UTF-8 before handing them to the agent's Huawei handler.
 */
package com.velrito.push

import android.content.Context
import android.os.Bundle

import com.huawei.hms.support.api.push.PushReceiver

import java.nio.charset.Charset

class HuaweiPushReceiver : PushReceiver() {
    override fun onPushState(context: Context, p1: Boolean) {
        super.onPushState(context, p1)
        println("=======QchatPush huawei onPushState res:" + p1)
    }

    override fun onToken(context: Context, token: String) {
        println("=======QchatPush huawei onToken res:" + token)
        QchatPushAgent.INSTANCE.pushToken = token
    }

    override fun onPushMsg(p0: Context, msg: ByteArray, p2: Bundle): Boolean {
        // Any exception from decoding or from the registered listener is printed and swallowed
        // here, so it never leaves this callback.
        try {
            val content = String(msg, Charset.forName("UTF-8"))
            QchatPushAgent.INSTANCE.handleHuaweiPushContent(content)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
}

/*
 * Handles Xiaomi push callbacks: pass-through messages go to the agent's Xiaomi handler, a
 * successful register command stores the token, and arriving or clicked notifications are ignored.
 */
package com.velrito.push

import android.content.Context

import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaoMiPushReceiver : PushMessageReceiver() {

    override fun onNotificationMessageArrived(p0: Context?, p1: MiPushMessage?) {
    }

    override fun onNotificationMessageClicked(p0: Context?, p1: MiPushMessage?) {
    }

    override fun onReceivePassThroughMessage(p0: Context?, p1: MiPushMessage?) {
        QchatPushAgent.INSTANCE.handleXiaomiPushContent(p1!!.content)
    }

    override fun onReceiveRegisterResult(p0: Context, p1: MiPushCommandMessage) {
        // Only a register command with result code 0 counts; its first argument is taken as the
        // token, and other commands or codes leave pushToken unchanged.
        if ("register" == p1.command && p1.resultCode == 0L) {
            println("=========QchatPush xiaomi register success token:" + p1.commandArguments[0] as String)
            QchatPushAgent.INSTANCE.pushToken = p1.commandArguments[0] as String
        }
    }

    /**
     * Both remaining overrides only delegate to the base class.
     */
    override fun onCommandResult(p0: Context?, p1: MiPushCommandMessage?) {
        super.onCommandResult(p0, p1)
    }

    override fun onRequirePermissions(p0: Context?, p1: Array<out String>?) {
        super.onRequirePermissions(p0, p1)
    }
}

/*
 * Loads messages from the activity's start time in the background and replaces the adapter
 * contents with them on the UI thread.
 */
package com.velrito.qchat.chat

import android.widget.Toast
import com.velrito.qchat.manager.account.messageManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadMessagesTask(private val activity: ChatActivity) : (AnkoAsyncContext<ChatActivity>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<ChatActivity>) {
        val messages = messageManager.getMessages(activity.session, activity.startTime)
        it.uiThread {
            activity.adapter.reset(messages)
            // Only when no start time was given is the list forced to the bottom.
            if (activity.startTime == null) {
                activity.forceRollingToBottom()
            } else if (messages.none { msg -> msg.sendTime == activity.startTime }) {
                // The page starts at startTime, so the message sought is its first row when it
                // still exists.
                Toast.makeText(activity, "找不到该消息", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Fetches newer messages in the background and appends them to the chat adapter on the UI thread.
 */
package com.velrito.qchat.chat

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.manager.account.messageManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadLaterMessagesTask(private val activity: ChatActivity, private val lastMessage: MessageModel) : (AnkoAsyncContext<ChatActivity>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<ChatActivity>) {
        // The +1 moves the bound past the last message's own send time.
        val messages = messageManager.getMessages(activity.session, lastMessage.sendTime + 1)
        it.uiThread {
            activity.adapter.addAll(messages)
            // Fewer than 30 results means the end was reached, and the list scrolls to the bottom.
            if (messages.size < 30) {
                activity.layoutMgr.scrollToPosition(activity.adapter.itemCount - 1)
            }
        }
    }
}

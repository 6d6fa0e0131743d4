/*
 * Fetches earlier messages on a background thread, keyed on the send time of the adapter's first
 * item, then on the UI thread prepends them or toasts that none remain.
 */
package com.velrito.qchat.chat

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.manager.account.messageManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadHistoryMessagesTask(private val activity: ChatActivity) : (AnkoAsyncContext<ChatActivity>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<ChatActivity>) {
        // The oldest row's sendTime, or the current time when the list is empty, is the upper bound
        // for the older messages.
        val lastTop = activity.adapter.items.firstOrNull()?.sendTime ?: System.currentTimeMillis()
        val messages = messageManager.getHistoryMessages(activity.sessionId, lastTop)
        it.uiThread {
            if (!messages.isEmpty()) {
                activity.adapter.addAll(0, messages)
                // The former first row is now at index messages.size; scrolling to it with an
                // offset of the list's height keeps the older rows above the screen.
                activity.layoutMgr.scrollToPositionWithOffset(messages.size, activity.findViewById<RecyclerView>(R.id.list).height)
            } else {
                Toast.makeText(activity, "已加载全部", Toast.LENGTH_SHORT).show()
            }
            (activity.findViewById(R.id.refresh_layout) as SwipeRefreshLayout).isRefreshing = false
        }
    }
}

/*
 * Sends each captured file path as a camera message in the background, then resets the navigation
 * bar on the UI thread once all are sent.
 */
package com.velrito.qchat.chat

import com.velrito.qchat.R
import com.velrito.qchat.chat.cpt.ChatNavigationBar
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class CameraEventTask(private val paths: Any?, private val activity: ChatActivity) : (AnkoAsyncContext<ChatActivity>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<ChatActivity>) {
        (paths as List<String>).forEach {
            activity.sendCameraMessage(it)
        }
        it.uiThread { (activity.findViewById(R.id.nav_bar) as ChatNavigationBar).reset() }
    }
}

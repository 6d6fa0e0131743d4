/*
 * Sends every picked photo as a message in the background, with event.obj2 as the flag, then
 * resets the navigation bar on the UI thread.
 */
package com.velrito.qchat.chat

import com.velrito.qchat.R
import com.velrito.qchat.chat.cpt.ChatNavigationBar
import com.velrito.qchat.common.Event
import com.velrito.qchat.photo.model.PhotoModel
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PhotoEventTask(private val photos: Any?, private val activity: ChatActivity, private val event: Event) : (AnkoAsyncContext<ChatActivity>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<ChatActivity>) {
        (photos as List<PhotoModel>).forEach {
            activity.sendPhotoMessage(it, event.obj2 as Boolean)
        }
        // This it is the async context; the loop's it shadowed it only inside forEach.
        it.uiThread { (activity.findViewById(R.id.nav_bar) as ChatNavigationBar).reset() }
    }
}

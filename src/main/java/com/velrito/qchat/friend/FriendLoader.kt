/*
 * Keeps one friend and a callback, and registers itself on the default EventBus when constructed.
 * load fetches the friend and calls back at once. Later friend-info-changed events for the same id
 * call back again on the main thread.
 */
package com.velrito.qchat.friend

import android.annotation.SuppressLint
import com.velrito.qchat.common.Event
import com.velrito.qchat.manager.account.friendManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FriendLoader : FriendListener {

    override var friend: FriendModel? = null

    private var listen: ((FriendModel) -> Unit)? = null

    init {
        EventBus.getDefault().register(this)
    }

    @SuppressLint("MissingSuperCall")
    fun finalize() {
        EventBus.getDefault().unregister(this)
    }

    override fun reloadFriendInfo() {
        val friend = this.friend
        val listen = this.listen
        // Nothing is delivered until load has set both the friend and the callback.
        if (friend != null && listen != null) {
            listen(friend)
        }
    }

    fun load(friendId: String, changed: (FriendModel) -> Unit) {
        friend = friendManager.getFriend(friendId)
        this.listen = changed
        reloadFriendInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == "event_friend_info_changed") {
            val friendId = friend?.id
            val eventId = (event.obj1 as FriendModel).id
            if (friendId == eventId) {
                // The callback receives the stored friend, not event.obj1.
                reloadFriendInfo()
            }
        }
    }

}

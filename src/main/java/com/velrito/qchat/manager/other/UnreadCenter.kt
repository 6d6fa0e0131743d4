package com.velrito.qchat.manager.other

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.friend.InviteKind
import com.velrito.qchat.friend.InviteRecordModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Per-account counts of unread invites by kind (0 friend, 1 circle), kept in the account's
 * preferences. Incoming invites raise the count; the invite history screen and replies lower it.
 * Every change posts EVENT_DOT_CHANGED so the red dots redraw.
 */
class UnreadCenter(id: String) {

    companion object {
        const val EVENT_DOT_CHANGED = "event_dot_changed"
    }

    private var friendInvites: Int by Preference(id, "unread_friend_invites", 0)
    private var circleInvites: Int by Preference(id, "unread_circle_invites", 0)

    init {
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_friend_invite_incoming" -> addInvites(InviteKind.FRIEND, event.obj1)
            "event_circle_invite_incoming" -> addInvites(InviteKind.CIRCLE, event.obj1)
        }
    }

    fun getInvite(kind: Int): Int {
        return when (kind) {
            InviteKind.FRIEND -> friendInvites
            InviteKind.CIRCLE -> circleInvites
            else -> 0
        }
    }

    /**
     * Counts below zero are stored as zero.
     */
    fun setInvite(kind: Int, count: Int) {
        val value = maxOf(count, 0)
        when (kind) {
            InviteKind.FRIEND -> friendInvites = value
            InviteKind.CIRCLE -> circleInvites = value
            else -> return
        }
        EventBus.getDefault().post(Event(EVENT_DOT_CHANGED))
    }

    private fun addInvites(kind: Int, payload: Any?) {
        val count = (payload as? List<*>)?.count { it is InviteRecordModel } ?: 0
        if (count > 0) {
            setInvite(kind, getInvite(kind) + count)
        }
    }
}

/*
 * Keeps cached, sorted lists of friends (type 0 in one list, all other types in a second) and of
 * circles, plus per-session pin times saved as JSON. The lists are built on first use from
 * friendManager and circleManager and then reused while they are non-empty. EventBus friend,
 * privacy and circle events clear and rebuild them, then post the matching sort-changed event.
 * Pinning or unpinning re-sorts the list that holds the session. init registers with EventBus, so
 * deinit must be called to unregister.
 */
package com.velrito.qchat.manager.chat

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.sessionManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatSorter(id: String) {
    
    companion object {
        const val EVENT_FRIEND_SORT_CHANGED = "event_friend_sort_changed"
        const val EVENT_CIRCLE_SORT_CHANGED = "event_circle_sort_changed"
    }
    
    /**
     * A JSON array of SessionTopModel entries. topList mirrors it for saving, and topDic gives a
     * quick session id to pin time lookup.
     */
    private var topJson by Preference(id, "topSessions", "")
    private val topList: ArrayList<SessionTopModel>
    private val topDic = HashMap<String, Long>()
    
    private var friends1 = arrayListOf<FriendModel>()
    private var friends2 = arrayListOf<FriendModel>()
    private var circles = arrayListOf<CircleModel>()

    init {
        // A null result from the parser leaves an empty pin list.
        topList = GsonParser.fromJson(topJson, object: TypeToken<ArrayList<SessionTopModel>>(){}) ?: arrayListOf()
        topList.forEach {
            topDic[it.sessionId] = it.topTime
        }
        EventBus.getDefault().register(this)
    }
    
    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs the rebuild on whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_friend_list_changed", "event_privacy_mode_changed" -> {
                friendDataChanged()
            }
            "event_circle_list_changed" -> {
                circleDataChanged()
            }
            else -> {}
        }
    }
    
    // 置顶
    fun topSession(id: String) {
        // Pinning an already pinned id does nothing, so its first pin time is kept.
        if (topIndex(id) != 0L) {
            return
        }
        val model = SessionTopModel(sessionId = id, topTime = System.currentTimeMillis())
        topDic[id] = System.currentTimeMillis()
        topList.add(model)
        topJson = GsonParser.toJson(topList)

        val session = sessionManager.getSession(id)
        if (session != null) {
            sessionIndexChanged(session)
        }
    }
    
    /**
     * An id that was never pinned still causes a save and a re-sort.
     */
    fun untopSession(id: String) {
        topDic.remove(id)
        topList.removeAll {
            it.sessionId == id
        }
        topJson = GsonParser.toJson(topList)

        val session = sessionManager.getSession(id)
        if (session != null) {
            sessionIndexChanged(session)
        }
    }
    
    /**
     * 获取置顶索引
     */
    fun topIndex(id: String): Long {
        // 0 means unpinned. Pin times are epoch milliseconds, so a larger value means a later pin.
        return topDic[id] ?: 0L
    }

    private fun friendDataChanged() {
        // Emptying both lists forces prepareFriends past its cache check.
        friends1.clear()
        friends2.clear()
        prepareFriends()

        EventBus.getDefault().post(Event(EVENT_FRIEND_SORT_CHANGED))
    }

    private fun prepareFriends() {
        // After one build, friends1 always holds the robot entry, so later calls reuse the cached
        // lists until friendDataChanged clears them.
        if (friends1.isEmpty() && friends2.isEmpty()) {
            val allFriends = friendManager.allFriends

            val set = mutableSetOf<String>()
            val dataArray = mutableListOf<FriendModel>()
            // Duplicate ids keep only their first occurrence.
            allFriends.forEach { item ->
                if (set.add(item.id)) {
                    dataArray.add(item)
                }
            }

            dataArray.forEach { item ->
                if (privacyManager.isPrivacy(item)) {
                    return@forEach
                }
                if (item.type == 0) {
                    friends1.add(item)
                } else {
                    friends2.add(item)
                }
            }

            // The robot friend is added to friends1 after filtering, so privacy and type rules
            // never drop it.
            val robotFriend = friendManager.getFriend("<\$robot\$>")
            friends1.add(robotFriend)

            sortFriends(friends1)
            sortFriends(friends2)
        }
    }

    private fun sortFriends(friends: MutableList<FriendModel>) {
        // Order: higher pin time first (pinned before unpinned, a later pin ahead of an earlier
        // one); then type-2 sessions after all others; then the newer of last-message time,
        // falling back to read time, then 0. Example: pins 200 and 100 give 200 first.
        friends.sortWith(Comparator { c1, c2 ->
            val topTime1 = topIndex(c1.id)
            val topTime2 = topIndex(c2.id)
            if (topTime1 != topTime2) {
                return@Comparator topTime2.compareTo(topTime1)
            }
            val session1 = sessionManager.getSession(c1.id)
            val session2 = sessionManager.getSession(c2.id)

            if (session1?.type == 2) {
                return@Comparator if (session2?.type == 2) 0 else 1
            }
            if (session2?.type == 2) {
                return@Comparator -1
            }

            // Example: A's last message is at 500, and B has no messages but a read time of 300,
            // so A sorts first.
            var index1 = session1?.lastMessage?.sendTime
            if (index1 == null) {
                index1 = session1?.readTime
            }
            if (index1 == null) {
                index1 = 0
            }
            var index2 = session2?.lastMessage?.sendTime
            if (index2 == null) {
                index2 = session2?.readTime
            }
            if (index2 == null) {
                index2 = 0
            }
            return@Comparator index2.compareTo(index1)
        })
    }

    /**
     * The map holds the live cached lists, so later sorts reorder what callers already hold.
     */
    fun getSortedFriends(): Map<Int, MutableList<FriendModel>> {
        prepareFriends()
        val map = mutableMapOf<Int, MutableList<FriendModel>>()
        map[0] = friends1
        map[1] = friends2
        return map
    }

    private fun circleDataChanged() {
        circles.clear()
        prepareCircles()

        EventBus.getDefault().post(Event(EVENT_CIRCLE_SORT_CHANGED))
    }

    private fun prepareCircles() {
        if (circles.isEmpty()) {
            val allCircles = circleManager.getAllCircles()
            allCircles.forEach { item ->
                circles.add(item)
            }

            sortCircles(circles)
        }
    }

    private fun sortCircles(circles: MutableList<CircleModel>) {
        // Pin time only separates pinned from unpinned circles. For example, a pinned circle
        // against an unpinned one gives 0.compareTo(t) = -1, so the pinned circle comes first. Two
        // pinned circles fall through to activity order.
        circles.sortWith(Comparator { c1, c2 ->
            val topTime1 = topIndex(c1.id)
            val topTime2 = topIndex(c2.id)
            if (topTime1 == 0L && topTime2 != 0L) {
                return@Comparator topTime2.compareTo(topTime1)
            }
            if (topTime1 != 0L && topTime2 == 0L) {
                return@Comparator topTime2.compareTo(topTime1)
            }
            val session1 = sessionManager.getSession(c1.id)
            val session2 = sessionManager.getSession(c2.id)

            // Activity is the latest of last message, circle creation and last moment. For
            // example, 50, 10 and 70 give 70.
            val index1 = maxOf(maxOf(session1?.lastMessage?.sendTime ?: 0L, c1.createdTime), c1.lastMoment?.createdTime ?: 0L)
            val index2 = maxOf(maxOf(session2?.lastMessage?.sendTime ?: 0L, c2.createdTime), c2.lastMoment?.createdTime ?: 0L)
            return@Comparator index2.compareTo(index1)
        })
    }

    fun getSortedCircles(): MutableList<CircleModel> {
        prepareCircles()
        return circles
    }

    fun sessionIndexChanged(session: SessionModel) {
        // Type-1 sessions are circles. Every other type is looked up among friends.
        if (session.type == 1) {
            prepareCircles()
            sortCircles(circles)

            EventBus.getDefault().post(Event(EVENT_CIRCLE_SORT_CHANGED))
        } else {
            prepareFriends()
            var flag = false
            // return@forEach only skips the rest of this item, so the scan always covers the whole
            // list.
            friends1.forEach { item ->
                if (item.id == session.id) {
                    flag = true
                    return@forEach
                }
            }
            // A session missing from friends1 causes friends2 to be re-sorted, even if it is
            // absent there too.
            if (flag) {
                sortFriends(friends1)
            } else {
                sortFriends(friends2)
            }

            EventBus.getDefault().post(Event(EVENT_FRIEND_SORT_CHANGED))
        }
    }

}

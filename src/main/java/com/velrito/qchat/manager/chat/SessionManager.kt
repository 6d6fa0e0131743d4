package com.velrito.qchat.manager.chat

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.database.AccountDatabase
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.deleteAllMessages
import com.velrito.qchat.database.deleteMessages
import com.velrito.qchat.database.getAllSessions
import com.velrito.qchat.database.getLastMessage
import com.velrito.qchat.database.getUnreadCount
import com.velrito.qchat.database.insert
import com.velrito.qchat.database.update
import com.velrito.qchat.manager.account.circleManager
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.ConcurrentHashMap

/**
 * The account's chat sessions (friend 0, circle 1, robot 2), cached in memory from the account
 * database with their last message and unread count. Keeps both up to date as messages are sent,
 * received and deleted, knows which session is open on screen (it stays read), and owns the
 * session order (sorter).
 */
class SessionManager(private val id: String) {

    companion object {
        const val EVENT_SESSION_CLEANED = "event_session_cleaned"
        const val SESSION_MESSAGE_CHANGED = "session_message_changed"
    }

    /**
     * Null only for the placeholder built while no account is signed in; it then keeps nothing.
     */
    private val db: AccountDatabase? = Database.INSTANCE.account

    private val sessions = ConcurrentHashMap<String, SessionModel>()

    /**
     * The session shown by ChatActivity, between openSession and closeSession.
     */
    @Volatile
    private var openedSessionId: String? = null

    val sorter = ChatSorter(id)

    init {
        db?.getAllSessions()?.forEach { sessions[it.id] = it }
    }

    fun deinit() {
        sorter.deinit()
    }

    fun getSession(sessionId: String?): SessionModel? {
        return sessionId?.let { sessions[it] }
    }

    /**
     * Returns the existing session for sessionId, or creates, stores and returns a new one of the
     * given type.
     */
    @Synchronized
    fun createSession(sessionId: String, type: Int): SessionModel {
        sessions[sessionId]?.let { return it }
        val session = if (type == 1) {
            SessionFactory.createCircleSession(sessionId)
        } else {
            SessionFactory.createFriendSession(sessionId).also { it.type = type }
        }
        db?.insert(session)
        sessions[sessionId] = session
        return session
    }

    fun openSession(sessionId: String) {
        openedSessionId = sessionId
        getSession(sessionId)?.let { markRead(it) }
    }

    /**
     * Marks the session read and stores its draft (lastInput), read time and cleared @ time.
     */
    fun closeSession(sessionId: String) {
        if (openedSessionId == sessionId) {
            openedSessionId = null
        }
        getSession(sessionId)?.let { markRead(it) }
    }

    /**
     * Messages were added to the session (sent, received or made locally): updates its last
     * message and unread count, creating the session for a first message, and re-sorts.
     */
    fun session(sessionId: String, messages: List<MessageModel>) {
        if (messages.isEmpty()) return
        val session = getSession(sessionId) ?: createSession(sessionId, messages.first().sessionType)

        val latest = messages.filter { it.type > -1 }.maxByOrNull { it.sendTime }
        if (latest != null && latest.sendTime >= (session.lastMessage?.sendTime ?: Long.MIN_VALUE)) {
            session.lastMessage = latest
        }

        if (sessionId == openedSessionId) {
            markRead(session)
        } else {
            // The first unseen message that mentions me (describe1 lists @-mentioned phones) is
            // where the chat opens next time.
            if (session.atTime == 0L) {
                messages.firstOrNull { it.source == 1 && it.type == 0 && mentionsMe(it) }?.let {
                    session.atTime = it.sendTime
                    db?.update(session.id, session.lastInput, session.readTime, session.atTime)
                }
            }
            session.unread = db?.getUnreadCount(session) ?: 0
        }
        sorter.sessionIndexChanged(session)
    }

    /**
     * A message of the session was deleted: its last message and unread count are read again.
     */
    fun session(sessionId: String, message: MessageModel) {
        val session = getSession(sessionId) ?: return
        if (session.lastMessage == null || session.lastMessage?.id == message.id) {
            session.lastMessage = db?.getLastMessage(sessionId)
        }
        if (sessionId != openedSessionId) {
            session.unread = db?.getUnreadCount(session) ?: 0
        }
        sorter.sessionIndexChanged(session)
    }

    /**
     * Who a message of this session is sent to: the friend, or every member and the creator of
     * the circle except me.
     */
    fun getReceiver(session: SessionModel): List<String> {
        if (session.type != 1) {
            return listOf(session.id)
        }
        val circle = circleManager.getCircle(session.id) ?: return emptyList()
        return (circle.members + circle.creator).distinct().filter { it != id && it.isNotEmpty() }
    }

    /**
     * Deletes every message of the session; the session itself stays, empty and read.
     */
    fun cleanSessionHistory(model: SessionModel, completion: (() -> Unit)?) {
        db?.deleteMessages(model.id)
        reset(getSession(model.id) ?: model)
        completion?.invoke()
    }

    /**
     * Deletes the messages of every session.
     */
    fun cleanAllSessionHistory(completion: (() -> Unit)?) {
        db?.deleteAllMessages()
        sessions.values.forEach { reset(it) }
        completion?.invoke()
    }

    private fun reset(session: SessionModel) {
        session.lastMessage = null
        session.unread = 0
        session.atTime = 0L
        db?.update(session.id, session.lastInput, session.readTime, session.atTime)
        sorter.sessionIndexChanged(session)
        EventBus.getDefault().post(Event(EVENT_SESSION_CLEANED, session.id))
        EventBus.getDefault().post(Event(SESSION_MESSAGE_CHANGED, session.id))
    }

    private fun markRead(session: SessionModel) {
        session.readTime = maxOf(System.currentTimeMillis(), session.lastMessage?.sendTime ?: 0L)
        session.unread = 0
        session.atTime = 0L
        db?.update(session.id, session.lastInput, session.readTime, session.atTime)
    }

    private fun mentionsMe(message: MessageModel): Boolean {
        return message.describe1?.split(",")?.any { it.trim() == id } == true
    }
}

/*
 * Keeps one account's chat messages: it reads them from the account database, sends outgoing ones
 * and takes in incoming messages and message operations delivered as EventBus events. Outgoing
 * messages pass through a chain of steps. Each is stored with status 0 and shown to the UI with
 * status 1. Its media is uploaded if needed, and it then goes out over the socket or, for robot
 * sessions, over HTTP. sendingMessageDic holds each in-flight message object so that withSending
 * can put it in place of its stored copy in query results. Every change is announced by posting an
 * Event with an action string. The constructor registers with EventBus, so deinit must be called
 * to unregister and cancel pending timers and requests.
 */
package com.velrito.qchat.manager.chat

import com.velrito.qchat.chat.model.DescribeURLModel
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.MessageRedPacketMedia
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.chat.model.needUpload
import com.velrito.qchat.common.DispatchQueue
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.deleteMessage
import com.velrito.qchat.database.getMessage
import com.velrito.qchat.database.getMessages
import com.velrito.qchat.database.getNormalMessages
import com.velrito.qchat.database.insert
import com.velrito.qchat.database.searchMessages
import com.velrito.qchat.database.update
import com.velrito.qchat.database.updateMessageMedia
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.manager.rtc.RTCResult
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.sendMessageToRobot
import com.velrito.qchat.network.websocket.burn
import com.velrito.qchat.network.websocket.model.MessageROModel
import com.velrito.qchat.network.websocket.revoke
import com.velrito.qchat.network.websocket.send
import com.velrito.qchat.wallet.redpacket.OpenRedPacketResultModel
import com.velrito.qchat.wallet.redpacket.RedPacketModel

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The id is written as the sender of every outgoing message and, for session type 0, replaces the
 * sessionId for the duration of the network send.
 */
class MessageManager(private val id: String) {

    companion object {
        const val EVENT_DELETE_MESSAGE = "event_delete_message"
        const val EVENT_SEND_MESSAGE = "event_send_message"
    }


    /**
     * The `!!` throws if no account database is open when the manager is constructed.
     */
    private val db = Database.INSTANCE.account!!
    /**
     * Maps a message id to the live object from the moment send stores it until the network
     * reports success. Failed sends stay here. Every access is synchronized on the map itself.
     */
    private val sendingMessageDic = HashMap<String, MessageModel>()

    /**
     * Created on first use. The body of each send and each success-time removal from
     * sendingMessageDic are posted here rather than run on the caller's thread.
     */
    private val sendingQueue by lazy {
        DispatchQueue("MessageManager/sendingQueue")
    }
    private val messageFilter = MessageFilter()
    /**
     * Holds burn timers started by update and robot HTTP requests from networkSend.
     */
    private val compositeDisposable = CompositeDisposable()

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Once called, pending burn timers and robot replies are disposed, so their callbacks no
     * longer run.
     */
    fun deinit() {
        compositeDisposable.dispose()
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs on the thread that posted the event. The action string picks the branch, and
     * actions not listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_red_packet_sent" -> {
                createRedPacketMessage(event)
            }
            "RED_PACKET_RESULT" -> {
                (event.obj1 as? List<OpenRedPacketResultModel>)?.let { array ->
                    array.forEach {
                        // Results whose message or session cannot be found are skipped without an
                        // info line.
                        getMessage(it.messageId)?.let { message ->
                            sessionManager.getSession(message.sessionId)?.let { session ->
                                var receivedFinished = false
                                // Type 0 stores the open result on the message and reloads it.
                                // Other types only raise the received count, and they mark the
                                // packet finished only when MessageRedPacketMedia.receiveFinished
                                // reports it.
                                when (session.type) {
                                    0 -> {
                                        updateRedPacketMessage(message, it)
                                        notifyReloadMessage(message, message.sessionId)
                                    }
                                    else -> {
                                        addRedPacketMessageReceivedCount(message)
                                        receivedFinished = MessageRedPacketMedia.receiveFinished(message)
                                        if (receivedFinished) {
                                            //领取完毕
                                            updateRedPacketMessage(message, null)
                                            notifyReloadMessage(message, message.sessionId)
                                        }
                                    }
                                }
                                // The info line is added for every result found. The "finished"
                                // suffix appears only on the non-0 path, because receivedFinished
                                // stays false for type 0.
                                val receiverFriend = friendManager.getFriend(it.receiverId)
                                sendInfo("${receiverFriend.displayName} 领取了你的红包${if (receivedFinished) "，你的红包已被领完" else ""}", session)
                            }
                        }
                    }
                }
            }
            "event_rtc_completed" -> {
                //OBJ1 - RTCResult
                createRTCMessage(event)
            }
            "NORMAL_MESSAGE" -> {
                //OBJ1 - 不定数量的 MessageModel
                (event.obj1 as? List<MessageModel>)?.let {
                    // receive removes duplicate ids, stores the messages and notifies the UI and
                    // sessions.
                    receive(it)
                }
            }
            "OPERATION_MESSAGE" -> {
                //OBJ1 - 消息操作不定数量 MessageRO model
                (event.obj1 as? List<MessageROModel>)?.let { array ->
                    array.forEach { ro ->
                        when (ro.type) {
                            // Operation types other than 1 and 2 are ignored.
                            1 -> {
                                //撤回
                                getMessage(ro.messageId)?.let { delete(it) }
                            }
                            2 -> {
                                //阅后即焚
                                getMessage(ro.messageId)?.let {
                                    // Passing readTime 1 starts the burn timer when destroy > 0
                                    // and source is 1. The value 1 is stored only if readTime was
                                    // still 0; otherwise it overwrites readTime.
                                    update(it,1)
                                    notifyReloadMessage(it, it.sessionId)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * There are three cases. If startTime is given, it is used as the time bound with a limit of
     * 30. With no startTime and a nonzero session.atTime, atTime is the bound with no count limit.
     * With neither, the query has no time bound and a limit of 30.
     */
    fun getMessages(session: SessionModel, startTime: Long? = null): List<MessageModel> {
        var startCount: Int?
        val startTimeActual: Long?
        if (startTime == null) {
            if (session.atTime != 0L) {
                startTimeActual = session.atTime
                startCount = null
            } else {
                startTimeActual = null
                startCount = 30
            }
        } else {
            startTimeActual = startTime
            startCount = 30
        }

        val items = db.getMessages(session.id, startCount, null, null, startTimeActual)

        return withSending(items)
    }

    /**
     * Swaps in the in-flight object for any stored row with the same id. For example, a message
     * still sending is stored with status 0 but lives in the map with status 1, so lists show 1.
     */
    private fun withSending(items: MutableList<MessageModel>): MutableList<MessageModel> {
        synchronized(sendingMessageDic) {
            items.forEachIndexed { index, item ->
                sendingMessageDic[item.id]?.let {
                    items[index] = it
                }
            }
        }
        return items
    }

    fun getHistoryMessages(sessionId: String, soonerThanTime: Long, count: Int = 30, messageTypes: List<Int>? = null): MutableList<MessageModel> {
        val items = db.getMessages(sessionId, count, messageTypes, soonerThanTime)
        return withSending(items)
    }

    fun getNormalMessages(sessionId: String, soonerThanTime: Long, count: Int = 30, messageTypes: List<Int>? = null): List<MessageModel> {
        val items = db.getNormalMessages(sessionId, count, messageTypes, soonerThanTime)
        return withSending(items)
    }

    /**
     * A null text returns an empty list without querying.
     */
    fun searchMessages(text: String?, index: Int, sessionId: String): List<MessageModel> {
        if (text == null) {
            return arrayListOf()
        }
        return db.searchMessages(text, index, sessionId)
    }

    fun getMessage(messageId: String): MessageModel? {
        return db.getMessage(messageId)
    }

    /**
     * The session flags are read on the caller's thread and everything else runs later on
     * sendingQueue. The status moves from 0 (the stored row) to 1 (in memory while sending) to 2
     * on success or 0 on failure. With syncStatus false, the message keeps its own anonymous,
     * destroy and urgent values.
     */
    private fun send(message: MessageModel, session: SessionModel, syncStatus: Boolean = true) {

        val anonymous = session.anonymous
        val destroy = session.destroy
        val urgent = session.urgent

        sendingQueue.postRunnable {

            message.source = 0
            message.sender = id
            message.sessionId = session.id
            message.sessionType = session.type
            message.status = 0

            if (syncStatus) {
                message.anonymous = anonymous
                message.destroy = destroy
                message.urgent = urgent
            }

            // The row is inserted while status is still 0, so the database shows 0 until db.update
            // records the network result.
            db.insert(message)

            // UI追加消息
            message.status = 1
            notifyAddMessages(listOf(message), session.id)
            sessionManager.session(session.id, listOf(message))

            // 添加到发送队列
            synchronized(sendingMessageDic) { sendingMessageDic[message.id] = message }

            // Media is uploaded first, and the uploaded media is written to the database before
            // the network send.
            if (message.needUpload()) {

                MediaUploader.INSTANCE.uploadMessage(message) { uploaded ->
                    if (uploaded) {
                        //持久化
                        db.updateMessageMedia(message)
                        //网络请求
                        message.sessionId = if (session.type == 0) id else message.sessionId
                        networkSend(message, session) { success ->
                            message.status = if (success) 2 else 0
                            // Both outcomes are stored. Only success removes the entry from
                            // sendingMessageDic, and the removal is posted to sendingQueue instead
                            // of done inline.
                            db.update(message.id, message.status) //消息状态
                            if (success) {
                                sendingQueue.postRunnable {
                                    synchronized(sendingMessageDic) { sendingMessageDic.remove(message.id) }
                                }
                            }
                        }
                    } else {
                        //上传失败
                        message.status = 0
                    }
                    // This restores the sessionId that was swapped to the own id for type 0. It
                    // runs once networkSend has returned, which may be before its completion
                    // fires.
                    message.sessionId = session.id
                }
            } else {
                //网络请求
                message.sessionId = if (session.type == 0) id else message.sessionId
                networkSend(message, session) { success ->
                    message.status = if (success) 2 else 0
                    db.update(message.id, message.status) //消息状态
                    if (success) {
                        sendingQueue.postRunnable {
                            synchronized(sendingMessageDic) { sendingMessageDic.remove(message.id) }
                        }
                    }
                }
                message.sessionId = session.id
            }
        }
    }

    /**
     * A filter error is returned and nothing is sent. Otherwise EVENT_SEND_MESSAGE is posted right
     * away, usually before the queued send has run.
     */
    fun send(text: String, session: SessionModel): MessageError? {

        messageFilter.check(text)?.let {
            return it
        }

        val message = MessageFactory.create(text, session)
        send(message, session)

        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
        return null
    }

    /**
     * Each media is checked on its own. Rejected ones are skipped while the rest are still sent,
     * and the result is false if any was rejected. EVENT_SEND_MESSAGE is posted even when none
     * were sent.
     */
    fun send(medias: List<MediaModel>, session: SessionModel): Boolean {

        var ret = true

        medias.forEach { media ->
            messageFilter.check(media)?.let {
                ret = false
            }?:run {
                val message = MessageFactory.create(media, session)
                send(message, session)
            }
        }

        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
        return ret

    }

    /**
     * Link messages skip the filter check.
     */
    fun send(url: DescribeURLModel, text: String, session: SessionModel) {
        val message = MessageFactory.create(url, text, session)
        send(message, session)

        EventBus.getDefault().post(Event(EVENT_SEND_MESSAGE, session.id))
    }

    /**
     * Creates a local-only notice with status 2. It is stored and shown but never sent, never
     * tracked in sendingMessageDic, and the session is not updated.
     */
    private fun sendInfo(text: String, session: SessionModel) {
        val message = MessageFactory.createInfoMessage(text, session)
        message.status = 2
        db.insert(message)

        //UI展示
        notifyAddMessages(listOf(message), session.id)
    }

    /**
     * Within a batch, only the first message with a given id is kept. Each kept message is stored
     * as received (status 3, source 1) before any notification.
     */
    private fun receive(messages: List<MessageModel>) {

        //消息去重
        val messagesWithoutDuplicates = mutableListOf<MessageModel>().apply {
            val added = hashSetOf<String>()
            addAll(messages.filter{added.add(it.id)})
        }

        messagesWithoutDuplicates.forEach { message ->
            message.status = 3
            message.source = 1
            db.insert(message)
        }

        // 合并更新事件
        val allMessages = ArrayList(messagesWithoutDuplicates)

        // Session UI Update
        val payloads = allMessages
                .groupBy { it.sessionId }

        // Database SessionModel Update
        val dbPayload = allMessages
                .groupBy { if (it.type >= 0) it.sessionId else null }


        // Sessions whose batch holds only negative types are displayed but get no session update.
        payloads.keys.forEach { sessionId ->

            //UI展示
            val addMessages = payloads[sessionId]
            if (!addMessages.isNullOrEmpty()) {
                notifyAddMessages(addMessages, sessionId)
            }

            //Session 数据更新
            val updateSessionMessages = dbPayload[sessionId]
            if (!updateSessionMessages.isNullOrEmpty()) {
                sessionManager.session(sessionId, updateSessionMessages)
            }

        }
    }

    /**
     * The old row is deleted and its deletion announced, and then the same object is sent again
     * with a fresh sendTime. syncStatus false keeps its original anonymous, destroy and urgent
     * flags.
     */
    fun resend(message: MessageModel, session: SessionModel) {
        delete(message)
        message.sendTime = System.currentTimeMillis()
        send(message, session, false)
    }

    fun forward(message: MessageModel, session: SessionModel) {
        rewire(message, session)
    }

    private fun rewire(message: MessageModel, session: SessionModel) {
        // MessageFactory.copy builds a new message for the target session, so the original object
        // is not modified. The flags come from the target session.
        send(MessageFactory.copy(message, session), session)
    }

    /**
     * The steps run in order: database delete, list removal event, session update, then
     * EVENT_DELETE_MESSAGE carrying the message.
     */
    fun delete(message: MessageModel) {
        db.deleteMessage(message.id)
        notifyDeleteMessage(message, message.sessionId)
        sessionManager.session(message.sessionId, message)
        EventBus.getDefault().post(Event(EVENT_DELETE_MESSAGE, message))
    }

    fun revoke(message: MessageModel, session: SessionModel, completion: ((Boolean) -> Unit)) {
        // Only on success is the message deleted locally and the notice added. The completion
        // always receives the socket result.
        socketProvider.revoke(message, session) { success ->
            if (success) {
                //触发一条提示语
                delete(message)
                sendInfo("你撤回了一条消息", session)
            }
            completion(success)
        }
    }

    /**
     * The message is always updated and reloaded, but the info line needs a non-null result.
     * Source 0 marks the user's own sent message. For it, the stored copy is reloaded and its
     * count raised, and the new count is copied back onto the passed object.
     */
    fun redPacketReceived(result: OpenRedPacketResultModel?, message: MessageModel) {
        updateRedPacketMessage(message, result)
        notifyReloadMessage(message, message.sessionId)

        result?.let {
            sessionManager.getSession(message.sessionId)?.let { session ->
                if (message.source != 0) {
                    sendInfo("你领取了${friendManager.getFriend(message.sender).displayName}的红包", session)
                } else {
                    getMessage(message.id)?.let {
                        addRedPacketMessageReceivedCount(it)
                        message.describe3 = it.describe3
                    }
                    sendInfo("你领取了自己的红包", session)
                }
            }
        }
    }

    /**
     * describe3 holds the received count as text, and null or empty counts as 0. The new value is
     * clamped to 0..redPacket.count. With "2" and a count of 3 the result is "3", and with "3" it
     * stays "3". Non-numeric text makes toInt throw.
     */
    private fun addRedPacketMessageReceivedCount(message: MessageModel) {
        val receivedCount = message.describe3?.takeIf { it.isNotEmpty() }?.toInt() ?: 0
        val redPacket = message.media.redPacket
        message.describe3 = Math.max(Math.min(receivedCount + 1, redPacket.count), 0).toString() //更新已领个数
        db.update(message)
    }

    /**
     * With a result, readTime becomes the result's createdTime and describe4 its JSON. Without
     * one, readTime is the current time and describe4 is left as it was.
     */
    private fun updateRedPacketMessage(message: MessageModel, result: OpenRedPacketResultModel?) {
        if (result != null) {
            message.readTime = result.createdTime //领取时间
            message.describe4 = GsonParser.toJson(result)
        } else {
            message.readTime = System.currentTimeMillis()
        }
        db.update(message)
    }

    /**
     * The burn branch applies only to received messages that have a destroy time. readTime is
     * stored only the first time, but every call starts a new timer. With destroy 5 the timer
     * fires after 5010 ms.
     */
    fun update(message: MessageModel, readTime: Long) {

        if (message.destroy > 0 && message.source == 1) {
            // 阅后即焚
            if (message.readTime == 0L) {
                message.readTime = readTime
                db.update(message.id, message.readTime)
            }
            //有销毁时间的消息才有阅后即焚
            val disposable = Observable.just(0)
                    .delay(message.destroy * 1000L + 10, TimeUnit.MILLISECONDS)
                    .subscribe { timeToBurn(message) }
            compositeDisposable.add(disposable)

        } else {
            message.readTime = readTime
            db.update(message.id, message.readTime)
        }
    }

    /**
     * Runs when the delayed Observable emits. It reloads the message in the UI and asks the other
     * side over the socket to delete it. The burn result is ignored and nothing is deleted locally
     * here.
     */
    private fun timeToBurn(message: MessageModel) {
        notifyReloadMessage(message, message.sessionId)
        // Burn message
        sessionManager.getSession(message.sessionId)?.let { session ->
            //发出网络请求, 告知对方删除
            socketProvider.burn(message, session) {}
        }
    }

    /**
     * An event without an RTCResult in obj1 does nothing. The call record is stored and shown
     * locally and is never sent.
     */
    private fun createRTCMessage(event: Event) {

        val result = event.obj1 as? RTCResult

        result?.let {
            val message = MessageFactory.createRTCMessage(it)
            db.insert(message)

            //UI展示
            notifyAddMessages(listOf(message), message.sessionId)

            //Session 数据更新
            sessionManager.session(message.sessionId, listOf(message))
        }
    }

    /**
     * Packet type 0 opens a session of type 0 with the receiver, and any other packet type opens
     * one of type 1. syncStatus false keeps the flags that MessageFactory set.
     */
    private fun createRedPacketMessage(event: Event) {

        val redPacket = event.obj1 as? RedPacketModel
        redPacket?.let {
            val session = if (it.type == 0) {
                sessionManager.createSession(it.receiver, 0)
            } else {
                sessionManager.createSession(it.receiver, 1)
            }
            send(MessageFactory.create(it, session), session, false)
        }

    }

    /**
     * Session types 0 and 1 go through the socket. Type 2 posts the content, or an empty string,
     * to the robot API. For any other type the completion never runs, so the message stays at
     * status 1 in memory and in sendingMessageDic.
     */
    private fun networkSend(message: MessageModel, session: SessionModel, completion: (Boolean) -> Unit) {
        when (session.type) {
            0,
            1 -> {
                socketProvider.send(message, session, completion)
            }
            2 -> {
                val disposable = ApiHelper.INSTANCE.sendMessageToRobot(message.content ?: "") { success, response, error ->
                    completion(success)
                    response?.text?.let { text ->
                        val messageFake = MessageFactory.createFakeMessage(text, session)
                        receive(listOf(messageFake))
                    }
                }
                compositeDisposable.add(disposable)
            }
        }
    }

    /**
     * Adding and deleting also post session_message_changed, but reloading does not.
     */
    private fun notifyAddMessages(addMessages: List<MessageModel>, sessionId: String) {
        EventBus.getDefault().post(Event("message_list_add", sessionId, addMessages))
        notifySessionMessageChanged(sessionId)
    }

    private fun notifyDeleteMessage(deleteMessage: MessageModel, sessionId: String) {
        EventBus.getDefault().post(Event("message_list_delete", sessionId, deleteMessage))
        notifySessionMessageChanged(sessionId)
    }

    private fun notifyReloadMessage(reloadMessage: MessageModel, sessionId: String) {
        EventBus.getDefault().post(Event("message_reload", sessionId, reloadMessage))
    }

    fun notifySessionMessageChanged(sessionId: String) {
        EventBus.getDefault().post(Event("session_message_changed", sessionId))
    }

    fun notifyQuitSession(sessionId: String) {
        EventBus.getDefault().post(Event("session_quit", sessionId))
    }
}

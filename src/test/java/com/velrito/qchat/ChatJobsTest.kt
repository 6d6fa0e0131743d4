/*
 * Drives chat features from the user's side. friends() registers an account through the launcher,
 * waits for the WebSocket to open and makes a stub-server peer a friend. openChat or
 * openCircleChat then taps into ChatActivity. Each test acts on real views and checks both sides:
 * what the peer received, read as JSON by pkg with the same intent numbers that say and operate
 * send, and what the app stored through messageManager and sessionManager. Row lookups go through
 * the chat adapter's items, and views exist only once laid out, so callers poll with
 * AppFlow.waitFor.
 */
package com.velrito.qchat

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonObject
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.ChatCalendarActivity
import com.velrito.qchat.chat.ChatDetailMessageActivity
import com.velrito.qchat.chat.ChatForwardActivity
import com.velrito.qchat.chat.ChatHistoryActivity
import com.velrito.qchat.chat.ChatHistoryForImageAndVideoActivity
import com.velrito.qchat.chat.ChatSettingActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleFragment
import com.velrito.qchat.circle.CircleMemberSelectFragment
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.database.ROBOT_ID
import com.velrito.qchat.friend.FriendSessionAdapter
import com.velrito.qchat.friend.activity.ToChatActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.pushBlocker
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar
import java.util.UUID

/** Chat (jobs B1-B15): a chat with a friend who is a peer on the replacement's WebSocket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatJobsTest : JobsTestBase() {

    @Test
    fun b1_opensAChatReadsItsHistoryAndMarksItRead() {
        val (main, bob) = friends("13722070001", "13722071001")
        // Both texts are pushed before the chat opens, so both count as unread, on the session and
        // on the friend row.
        bob.sendText(main.me, "第一条")
        bob.sendText(main.me, "第二条")
        AppFlow.waitFor("two unread in the session") { sessionManager.getSession(bob.phone)?.unread == 2 }
        AppFlow.waitFor("two unread on the friend row") { friendRow(main.activity, bob.phone)?.let { text(it, R.id.unread) } == "2" }

        // Opening the chat must clear the unread count and move readTime to at least the last
        // message's send time.
        val chat = openChat(main.activity, bob.phone)
        AppFlow.waitFor("the history on the chat screen") { shownTexts(chat).containsAll(listOf("第一条", "第二条")) }
        val session = sessionManager.getSession(bob.phone)!!
        assertEquals(0, session.unread)
        assertTrue(session.readTime >= session.lastMessage!!.sendTime)
        Screens.shot(chat, "b1-chat")
    }

    @Test
    fun b2_sendsText() {
        val (main, bob) = friends("13722070002", "13722071002")
        val chat = openChat(main.activity, bob.phone)
        type(chat, "你好 Bob")
        // pkg(bob, 0) takes the peer's next intent-0 package, the outgoing message's JSON.
        val sent = pkg(bob, 0)
        assertEquals("你好 Bob", sent.get("content").asString)
        // Status 2 is sent. The store is polled because the status changes after the package has
        // reached the peer.
        AppFlow.waitFor("the message sent (status 2)") { messageManager.getMessage(sent.get("id").asString)?.status == 2 }
        assertTrue(shownTexts(chat).contains("你好 Bob"))
    }

    @Test
    fun b2_sendsTextInACircleMentioningAMember() {
        val (main, bob) = friends("15908020002", "15908021002")
        // circleWith returns only once the peer has joined, so the picker below lists one member.
        val circle = circleWith(bob, "饭友")
        val chat = openCircleChat(main.activity, circle)
        // Typing "@" opens the member picker; picking Bob writes his name after it.
        chat.findViewById<EditText>(R.id.field).setText("@")
        val picker = fragment(chat, CircleMemberSelectFragment::class.java)
        val members = picker.view!!.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("Bob in the picker") { members.childCount == 1 && text(members.getChildAt(0), R.id.name) == "Bob" }
        Screens.shot(chat, "b2-at-member")
        members.getChildAt(0).performClick()
        AppFlow.waitFor("@Bob in the bar") { chat.findViewById<EditText>(R.id.field).text.toString() == "@Bob " }
        chat.findViewById<EditText>(R.id.field).append("晚上吃饭")
        chat.findViewById<View>(R.id.nav_bar).findViewById<View>(R.id.send).performClick()
        val sent = pkg(bob, 0)
        // describe1 carries the mentioned member's phone. sessionType is 1 for a circle, where a
        // friend's chat uses 0 (b15).
        assertEquals("@Bob 晚上吃饭", sent.get("content").asString)
        assertEquals(bob.phone, sent.get("describe1").asString)
        assertEquals(1, sent.get("sessionType").asInt)
        // With the circle gone from this phone while its chat is open, the picker opens empty.
        circleManager.delete(listOf(circle))
        chat.findViewById<EditText>(R.id.field).setText("@")
        Screens.idle(1)
        assertEquals(0, fragment(chat, CircleMemberSelectFragment::class.java).view!!.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun b3_sendsALinkCard() {
        val (main, bob) = friends("13722070003", "13722071003")
        val chat = openChat(main.activity, bob.phone)
        val link = "http://127.0.0.1:9/page"
        chat.findViewById<EditText>(R.id.field).setText("看看 $link")
        // The bar hands the text to LinkParseView, which asks common/link-resolv a second later.
        val preview = chat.findViewById<View>(R.id.layout_link_parse)
        // The preview is ready once it is visible and its tag is set; polling covers the delayed
        // lookup.
        AppFlow.waitFor("the link preview") { preview.visibility == View.VISIBLE && preview.tag != null }
        Screens.shot(chat, "b3-link-preview")
        chat.findViewById<View>(R.id.nav_bar).findViewById<View>(R.id.send).performClick()
        val sent = pkg(bob, 0)
        // A link message goes out as type 7, with the whole text as content and the link alone in
        // describe1.
        assertEquals(7, sent.get("type").asInt)
        assertEquals("看看 $link", sent.get("content").asString)
        assertEquals(link, sent.get("describe1").asString)
        // My bubble's link is drawn in a colour other than the bubble's own.
        AppFlow.waitFor("the link card") { rowOf(chat, sent.get("id").asString) != null }
        val card = rowOf(chat, sent.get("id").asString)!!
        // The bubble colour is taken from the container's ColorDrawable; the cast fails on any
        // other background.
        val bubble = (card.findViewById<View>(R.id.container).background as ColorDrawable).color
        assertNotEquals(bubble, card.findViewById<android.widget.TextView>(R.id.link).linkTextColors.defaultColor)
    }

    @Test
    fun b9_sendsBurnAfterReadingUrgentAndAnonymousMessages() {
        val (main, bob) = friends("15908020009", "15908021009")
        val chat = openCircleChat(main.activity, circleWith(bob, "树洞"))
        val bar = chat.findViewById<View>(R.id.nav_bar)
        // Each mode button goes through toggle, which idles so the bar's animation ends before the
        // next tap.
        toggle(bar, R.id.nav_destroy)
        bar.findViewById<View>(R.id.destroy_layout).performClick()
        // The destroy menu is a popup window; choosing burn_1min gives a destroy value of 60 in
        // the package.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.burn_1min).performClick()
        type(chat, "看完就焚")
        assertEquals(60, pkg(bob, 0).get("destroy").asInt)
        // Each send turns the bar's modes off again.
        toggle(bar, R.id.nav_urgent)
        type(chat, "快回电话")
        // The urgent send carries destroy 0, so the burn mode set for the first message did not
        // carry over.
        pkg(bob, 0).let { assertTrue(it.get("urgent").asBoolean); assertEquals(0, it.get("destroy").asInt) }
        toggle(bar, R.id.nav_video) // a circle's anonymous switch
        type(chat, "猜猜我是谁")
        // On the third send urgent is false again, while anonymous is set.
        pkg(bob, 0).let { assertTrue(it.get("anonymous").asBoolean); assertFalse(it.get("urgent").asBoolean) }
        Screens.shot(chat, "b9-burn-urgent-anonymous")
    }

    @Test
    fun b10_receivesMessagesPushedOverTheSocket() {
        val (main, bob) = friends("13722070010", "13722071010")
        val chat = openChat(main.activity, bob.phone)
        val id = bob.sendText(main.me, "在吗")
        AppFlow.waitFor("the pushed message on the open chat") { shownTexts(chat).contains("在吗") }
        val stored = messageManager.getMessage(id)!!
        // A message received while its chat is open is stored with status 3 and source 1, and the
        // unread count stays 0.
        assertEquals(3, stored.status)
        assertEquals(1, stored.source)
        assertEquals(0, sessionManager.getSession(bob.phone)!!.unread)
    }

    @Test
    fun b10_receivesMessagesAfterALogoutWithTheChatOpenAndALoginAgain() {
        val (main, bob) = friends("13722070011", "13722071011")
        val chat = openChat(main.activity, bob.phone)
        var out = false
        // logout answers through a callback; the wait polls its success flag.
        accountManager.logout { success, _ -> out = success }
        AppFlow.waitFor("the logout") { out }
        // The application starts the register screen with CLEAR_TASK, which ends the open chat.
        val register = Robolectric.buildActivity(RegisterActivity::class.java,
                started("the register screen") { it.component?.className == RegisterActivity::class.java.name }).setup().get()
        // The chat is destroyed by hand to match the CLEAR_TASK the comment above describes.
        controller(chat).destroy()
        AppFlow.logIn(register, main.me)
        // The socket is open before the chat reopens, so the peer's message has a connection to
        // arrive on.
        val again = AppFlow.next(register, MainActivity::class.java).also { AppFlow.socketOpen() }
        val reopened = openChat(again, bob.phone)
        bob.sendText(main.me, "又在了")
        AppFlow.waitFor("the message after the login again") { shownTexts(reopened).contains("又在了") }
        // No log message or throwable may contain "Store is closed" after the logout and login
        // again.
        assertTrue(ShadowLog.getLogs().none { "Store is closed" in "${it.msg} ${it.throwable}" })
    }

    @Test
    fun b11_copiesCollectsForwardsRevokesAndDeletesMessagesAndSwitchesToTheEarpiece() {
        val (main, bob) = friends("15908020011", "15908021011")
        val carol = befriend(peer("15908022011", "Carol"))
        val chat = openChat(main.activity, bob.phone)
        type(chat, "明天见")
        val id = pkg(bob, 0).get("id").asString
        AppFlow.waitFor("the message sent") { messageManager.getMessage(id)?.status == 2 }

        // act long-presses the row and taps the popup entry; copy must put the text on the system
        // clipboard.
        act(chat, id, R.id.copy)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("明天见", clipboard.primaryClip!!.getItemAt(0).text.toString())
        act(chat, id, R.id.collect)
        AppFlow.waitFor("the collected toast") { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        // The app stores the collection in the background after that answer (AccountDatabase.insert).
        AppFlow.waitFor("the collection stored") { collectionManager.getCollectionByTargetId(id) != null }
        // The stored collection points back at the message through targetId.
        assertEquals(id, collectionManager.getCollectionByTargetId(id)!!.targetId)

        act(chat, id, R.id.forward)
        val forward = AppFlow.next(chat, ChatForwardActivity::class.java)
        val targets = forward.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("Carol among the targets") { (0 until targets.childCount).any { text(targets.getChildAt(it), R.id.name) == "Carol" } }
        (0 until targets.childCount).map { targets.getChildAt(it) }.first { text(it, R.id.name) == "Carol" }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The second peer gets the same text under a new message id.
        pkg(carol, 0).let { assertEquals("明天见", it.get("content").asString); assertTrue(it.get("id").asString != id) }

        act(chat, id, R.id.revoke)
        // A revoke reaches the peer as an intent-3 package naming the message.
        assertEquals(id, pkg(bob, 3).get("messageId").asString)
        // Locally the row gives way to a notice row of type -1, and the stored message is deleted.
        AppFlow.waitFor("the revoke notice") { rows(chat).any { it.type == -1 && it.content == "你撤回了一条消息" } && rowOf(chat, id) == null }
        assertNull(messageManager.getMessage(id))

        // say returns the id at once; the row appears only once the push arrives.
        val received = bob.say(main.me, "删掉我")
        AppFlow.waitFor("the received message") { rowOf(chat, received) != null }
        act(chat, received, R.id.delete)
        AppFlow.waitFor("the row deleted") { rowOf(chat, received) == null }
        assertNull(messageManager.getMessage(received))

        // A voice message offers the earpiece while the speaker is on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        // A type-3 message with describe1 and describe6 set by the more block.
        val voice = bob.say(main.me, "语音转的字", type = 3) { addProperty("describe1", "2"); addProperty("describe6", "amr") }
        AppFlow.waitFor("the voice message") { rowOf(chat, voice) != null }
        // An action of 0 only opens the popup, so its play_mode label can be read before the tap
        // below.
        assertEquals("听筒模式", text(act(chat, voice, 0), R.id.play_mode))
        act(chat, voice, R.id.play_mode)
        // The tap switches configManager's audioPlayerMode to 2.
        AppFlow.waitFor("the earpiece on") { configManager.audioPlayerMode == 2 }
        Screens.shot(chat, "b11-message-actions")
    }

    @Test
    fun b13_pinsMutesSearchesAndClearsAChat() {
        val (main, bob) = friends("15908020013", "15908021013")
        // Pushed before the chat opens, so the message is already in the history when the screen
        // loads.
        val id = bob.sendText(main.me, "周末去爬山")
        val chat = openChat(main.activity, bob.phone)
        AppFlow.waitFor("the message") { rowOf(chat, id) != null }
        chat.findViewById<View>(R.id.title_bar).findViewById<View>(R.id.btn_right).performClick()
        val setting = AppFlow.next(chat, ChatSettingActivity::class.java)
        setting.findViewById<CompoundButton>(R.id.top_switch).performClick()
        // Pinning shows as a topIndex above 0 in the session sorter.
        assertTrue(sessionManager.sorter.topIndex(bob.phone) > 0)
        setting.findViewById<CompoundButton>(R.id.disturb_switch).performClick()
        // The mute counts as done only once pushBlocker reports the phone blocked.
        AppFlow.waitFor("the chat muted and backed up") { pushBlocker.isBlocked(bob.phone) }
        Screens.shot(setting, "b13-chat-setting")

        setting.findViewById<View>(R.id.history).performClick()
        val history = AppFlow.next(setting, ChatHistoryActivity::class.java)
        history.findViewById<SearchBar>(R.id.search_bar).findViewById<EditText>(R.id.field).apply {
            // The search bar's field gets focus and the query, then the IME search action is fired
            // on it.
            requestFocus(); setText("爬山"); onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // The result must be exactly the pushed message, compared by id.
        AppFlow.waitFor("the found message") { history.adapter.items.map { it.id } == listOf(id) }
        history.findViewById<View>(R.id.media).performClick()
        val media = AppFlow.next(history, ChatHistoryForImageAndVideoActivity::class.java)
        // No image or video was exchanged, so the media history shows its empty layout.
        assertEquals(View.VISIBLE, media.findViewById<View>(R.id.empty_layout).visibility)

        history.findViewById<View>(R.id.calendar).performClick()
        val calendar = AppFlow.next(history, ChatCalendarActivity::class.java)
        // Midnight on the first day of the current month. Tapping that day must reopen the chat
        // with startTime equal to these millis.
        val firstOfMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        tapDay(calendar, firstOfMonth)
        val reopened = AppFlow.next(calendar, ChatActivity::class.java)
        assertEquals(firstOfMonth.timeInMillis, reopened.startTime)

        // Clearing runs from the setting screen, confirmed in a dialog. The chat opened earlier
        // must lose the row too, not just the store.
        setting.findViewById<View>(R.id.clear).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the history cleared") { ShadowToast.showedToast("聊天数据已清除") && rowOf(chat, id) == null }
        assertNull(messageManager.getMessage(id))
    }

    @Test
    fun b14_chatsWithTheBuiltInRobot() {
        val (main, _) = friends("13722070014", "13722071014")
        val chat = openChat(main.activity, ROBOT_ID)
        // The built-in robot's session has type 2.
        assertEquals(2, chat.session.type)
        type(chat, "1+2")
        AppFlow.waitFor("the robot's answer") { shownTexts(chat).contains("1+2=3") }
        val answer = rows(chat).first { it.content == "1+2=3" }
        // The robot's reply is stored as received, source 1.
        assertEquals(1, answer.source)
        Screens.shot(chat, "b14-robot")
    }

    @Test
    fun b15_startsAChatFromTheFriendPicker() {
        val (main, bob) = friends("13722070015", "13722071015")
        main.activity.findViewById<View>(R.id.btn_right).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.chat).performClick()
        val picker = AppFlow.next(main.activity, ToChatActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("Bob in the picker") { list.childCount > 0 && text(list.getChildAt(0), R.id.name) != null }
        // The row's name may read "Bob" or the phone, so either is accepted.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { text(it, R.id.name) in listOf("Bob", bob.phone) }
        row.performClick()
        val chat = AppFlow.next(picker, ChatActivity::class.java)
        // A chat opened from the picker uses the friend's phone as its session id and has type 0.
        assertEquals(bob.phone, chat.sessionId)
        assertEquals(0, chat.session.type)
    }

    // ---- rules ----

    @Test
    fun aMessageSentOfflineFailsOnTheTimeoutAndIsResentFromItsFailedIcon() {
        val (main, bob) = friends("15908020101", "15908021101")
        val chat = openChat(main.activity, bob.phone)
        // network(false) acts as if the system lost the network and waits for the socket to close.
        network(false)
        type(chat, "离线时发的")
        AppFlow.waitFor("the message shown") { rows(chat).any { it.content == "离线时发的" } }
        val message = rows(chat).first { it.content == "离线时发的" }
        // Status 1 while the message waits for an answer.
        assertEquals(1, message.status)
        // No CALLBACK comes: the request times out after 30 s (the clock moves 5 s a step) and the message fails.
        AppFlow.waitFor("the message failed") {
            // Each check moves the main looper's clock by 5 s, so the 30 s timeout is passed after
            // about six checks. Both the row's model and the store must show status 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            message.status == 0 && messageManager.getMessage(message.id)?.status == 0
        }
        network(true)
        // The failed row's status icon asks to resend; the same id goes out again and must stay a
        // single row.
        rowOf(chat, message.id)!!.findViewById<View>(R.id.status).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(message.id, pkg(bob, 0).get("id").asString)
        AppFlow.waitFor("the resent message sent") { messageManager.getMessage(message.id)?.status == 2 }
        assertEquals(1, rows(chat).count { it.id == message.id })
    }

    @Test
    fun aRevokeDeletesTheMessageAndBurnNoticesBurnItOnBothSides() {
        val (main, bob) = friends("15908020102", "15908021102")
        val chat = openChat(main.activity, bob.phone)
        val wrong = bob.say(main.me, "说错了")
        AppFlow.waitFor("the message") { rowOf(chat, wrong) != null }
        // operate with type 1 is the peer's revoke; the row and the stored message must both go.
        bob.operate(main.me, wrong, 1)
        AppFlow.waitFor("the revoked message gone") { rowOf(chat, wrong) == null && messageManager.getMessage(wrong) == null }

        // Mine burns once Bob tells he has read it.
        toggle(chat.findViewById(R.id.nav_bar), R.id.nav_destroy)
        type(chat, "看完就焚")
        val mine = pkg(bob, 0).get("id").asString
        // Type 2 tells the app the peer has read mine, and the row's text turns into the burned
        // notice.
        bob.operate(main.me, mine, 2)
        AppFlow.waitFor("mine burned") { rowOf(chat, mine)?.let { text(it, R.id.text) } == "已查阅，消息已焚毁" }

        // Bob's burns its destroy time after I have read it full screen, and Bob is told.
        val his = bob.say(main.me, "一秒后焚毁") { addProperty("destroy", 1) }
        AppFlow.waitFor("his message") { rowOf(chat, his) != null }
        rowOf(chat, his)!!.findViewById<View>(R.id.text).performClick()
        // The full-screen activity is built by hand from the intent the tap started.
        val detail = Robolectric.buildActivity(ChatDetailMessageActivity::class.java, started("the full screen") { it.component?.className == ChatDetailMessageActivity::class.java.name }).setup()
        // Leaving it resumes the chat, as a phone does (else the app would count as gone to the background).
        detail.pause()
        // The chat is resumed by hand between the detail's pause and its stop, the order a phone
        // uses.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat)
        detail.stop().destroy()
        AppFlow.waitFor("his burned") { rowOf(chat, his)?.let { text(it, R.id.text) } == "消息已焚毁" }
        // The app tells the peer through an intent-3 package of type 2 that names the peer's
        // message.
        pkg(bob, 3).let { assertEquals(his, it.get("messageId").asString); assertEquals(2, it.get("type").asInt) }
    }

    @Test
    fun aMessageDeliveredTwiceIsStoredAndShownOnce() {
        val (main, bob) = friends("15908020103", "15908021103")
        val chat = openChat(main.activity, bob.phone)
        network(false)
        val id = UUID.randomUUID().toString()
        // Both sends use one id while the app is offline, so the reconnect delivers a duplicate.
        repeat(2) { bob.say(main.me, "只说一次", id = id) }
        network(true) // the packages stored meanwhile arrive in one pull
        AppFlow.waitFor("the message") { rowOf(chat, id) != null }
        Screens.idle(1)
        assertEquals(1, rows(chat).count { it.id == id })
        // getHistoryMessages up to Long.MAX_VALUE covers the whole history, so one stored copy
        // means the duplicate was dropped.
        assertEquals(1, messageManager.getHistoryMessages(bob.phone, Long.MAX_VALUE).count { it.id == id })
    }

    @Test
    fun pinnedSessionsComeFirstThenTheNewestMessage() {
        val (main, bob) = friends("15908020104", "15908021104")
        val carol = befriend(peer("15908022104", "Carol"))
        bob.sendText(main.me, "早")
        AppFlow.waitFor("Bob's session") { sessionManager.getSession(bob.phone)?.lastMessage != null }
        carol.sendText(main.me, "晚")
        // Reads the friend list's session ids and keeps only the two peers, so any other session
        // cannot disturb the comparison.
        val order = { ((main.activity.findViewById<RecyclerView>(R.id.friend_list).adapter as FriendSessionAdapter).items).map { it.id }.filter { it in listOf(bob.phone, carol.phone) } }
        AppFlow.waitFor("Carol, newest, first") { order() == listOf(carol.phone, bob.phone) }
        // Pinning puts the older session ahead of the newer; unpinning restores newest-first.
        sessionManager.sorter.topSession(bob.phone)
        AppFlow.waitFor("pinned Bob first") { order() == listOf(bob.phone, carol.phone) }
        sessionManager.sorter.untopSession(bob.phone)
        AppFlow.waitFor("Carol first again") { order() == listOf(carol.phone, bob.phone) }
    }

    // ---- helpers ----

    private class Me(val activity: MainActivity, val me: String)

    /** I register as Alice from the launcher; Bob, a peer, becomes my friend. */
    private fun friends(me: String, other: String): Pair<Me, Peer> {
        /**
         * The peer exists before the registration, ready for befriend once the socket is open.
         */
        val bob = peer(other, "Bob")
        val main = AppFlow.registerNewAccount(me, "Alice")
        AppFlow.waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
        return Me(main, me) to befriend(bob)
    }

    /** A circle of mine that [peer] has joined. */
    private fun circleWith(peer: Peer, name: String): CircleModel {
        var made: CircleModel? = null
        // createCircle answers through a callback; the wait needs a non-empty id, which the circle
        // has only after that answer.
        circleManager.createCircle(MediaFactory.createForImage(photo("$name.png", Color.CYAN).path), name) { _, circle, _ -> made = circle }
        AppFlow.waitFor("the circle $name") { made?.id?.isNotEmpty() == true }
        circleManager.inviteJoin(made!!, listOf(peer.phone), "来吧") { _, _ -> }
        // pkg(peer, 1) is the invite the peer received. Answering true must add the peer to the
        // local circle's members.
        peer.answerInvite(pkg(peer, 1), true)
        AppFlow.waitFor("${peer.phone} in the circle") { circleManager.getCircle(made!!.id)!!.members.contains(peer.phone) }
        return made!!
    }

    /** Taps the friend's row on the friends tab. */
    private fun openChat(main: MainActivity, phone: String): ChatActivity {
        AppFlow.waitFor("$phone's row on the friends tab") { friendRow(main, phone) != null }
        // The click goes to the row's item view.
        friendRow(main, phone)!!.findViewById<View>(R.id.item).performClick()
        return AppFlow.next(main, ChatActivity::class.java).also { Screens.idle(1) }
    }

    /** Taps the circle's row on the Circle tab. */
    private fun openCircleChat(main: MainActivity, circle: CircleModel): ChatActivity {
        main.findViewById<View>(R.id.tab_circle).performClick()
        Screens.idle(1)
        // The Circle tab's fragment is found by tag once the tab tap has settled; rows are matched
        // by the circle's name.
        val list = (main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment).view!!.findViewById<RecyclerView>(R.id.list)
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.name) == circle.name } }
        AppFlow.waitFor("${circle.name} on the Circle tab") { row() != null }
        row()!!.performClick()
        return AppFlow.next(main, ChatActivity::class.java).also { Screens.idle(1) }
    }

    private fun friendRow(main: MainActivity, phone: String): View? {
        val list = main.findViewById<RecyclerView>(R.id.friend_list)
        val items = (list.adapter as FriendSessionAdapter).items
        // indexOfFirst gives -1 for a phone not in the list, and a row is returned only once its
        // holder is laid out, so callers poll.
        return list.findViewHolderForAdapterPosition(items.indexOfFirst { it.id == phone })?.itemView
    }

    /** Types into the bar and taps send. */
    private fun type(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.field).setText(text)
        // send is looked up inside the bar, since other views may share that id.
        chat.findViewById<View>(R.id.nav_bar).findViewById<View>(R.id.send).performClick()
    }

    /** Taps a mode button of the bar and lets its animation end (the bar ignores taps meanwhile). */
    private fun toggle(bar: View, id: Int) {
        bar.findViewById<View>(id).performClick()
        Screens.idle(1)
    }

    /** Long-presses the message's row and taps [action] on the popup (0: none); answers the popup's view. */
    private fun act(chat: ChatActivity, id: String, action: Int): View {
        val row = rowOf(chat, id)!!
        // The long press goes to the text view; if that does not consume it, the container gets it
        // instead.
        if (!row.findViewById<View>(R.id.text).performLongClick()) row.findViewById<View>(R.id.container).performLongClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // The entry must be visible before the tap, so a hidden action fails the test instead of
        // being clicked anyway.
        if (action != 0) popup.findViewById<View>(action).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
        return popup
    }

    /** Taps [day] on the calendar's month grid (seven columns, three quarters as high as wide, under a week-day row). */
    private fun tapDay(calendar: ChatCalendarActivity, day: Calendar) {
        val list = calendar.findViewById<RecyclerView>(R.id.list)
        // The title reads year then month plus one, since Calendar months start at 0.
        val title = "${day.get(Calendar.YEAR)}年${day.get(Calendar.MONTH) + 1}月"
        AppFlow.waitFor("this month on the calendar") { (0 until list.childCount).any { find(list.getChildAt(it)) { v -> v is android.widget.TextView && v.text == title } != null } }
        // The month view whose title matches; its second child is the grid of days.
        val month = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.first { find(it) { v -> v is android.widget.TextView && v.text == title } != null }.getChildAt(1)
        val cell = month.width / 7f
        // Example: a grid 700 px wide gives cells of 100; a Monday (DAY_OF_WEEK 2) lands at x = (2
        // - 1 + 0.5) * 100 = 150.
        val x = (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 0.5f) * cell
        // Row height uses integer division: 700 / 7 * 3 / 4 = 75. The first week row starts two
        // thirds of a row down, so y = 75 * (2/3 + 1/2) = 87.5, the row's middle, where the first
        // of the month always lies.
        val y = (month.width / 7 * 3 / 4) * (2f / 3f + 0.5f)
        val now = SystemClock.uptimeMillis()
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The device loses or regains its network, as the system's network callback tells the app. */
    private fun network(on: Boolean) {
        // The watcher's callbacks are called directly, with a null network.
        if (on) NetworkWatcher.INSTANCE.onAvailable(null) else NetworkWatcher.INSTANCE.onLost(null)
        // Waits until the socket's open state matches the requested one.
        AppFlow.waitFor("the socket ${if (on) "open" else "closed"}") { (NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN) == on }
    }

    /**
     * toList copies the items, so later adapter changes do not alter a list already taken.
     */
    private fun rows(chat: ChatActivity): List<MessageModel> = chat.adapter.items.toList()

    private fun rowOf(chat: ChatActivity, id: String): View? =
            chat.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(rows(chat).indexOfFirst { it.id == id })?.itemView

    private fun shownTexts(chat: ChatActivity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.list)
        // Only laid-out rows are read, and rows without a text view are skipped.
        return (0 until list.childCount).mapNotNull { text(list.getChildAt(it), R.id.text) }
    }

    // ---- the peer's own messages, as the app sends them ----

    /** A 1:1 message (intent 0) to [to]; answers its id. */
    private fun Peer.say(to: String, content: String, type: Int = 0, id: String = UUID.randomUUID().toString(), more: JsonObject.() -> Unit = {}): String {
        // Sets every field of the message JSON here; more() runs last, so it can add or override
        // fields, as the voice and destroy cases do.
        val message = JsonObject().apply {
            addProperty("id", id); addProperty("version", "1"); addProperty("sessionId", phone); addProperty("sender", phone)
            addProperty("anonymous", false); addProperty("sendTime", System.currentTimeMillis()); addProperty("type", type)
            addProperty("destroy", 0); addProperty("urgent", false); addProperty("sessionType", 0); addProperty("content", content)
            more()
        }
        // Sent with intent 0 to the one recipient; the message id is returned so tests can find
        // its row.
        send(0, message, UUID.randomUUID().toString(), 0, 1, listOf(to))
        return id
    }

    /** A revoke (1) or burn (2) notice (intent 3) for [messageId], as MessageManager sends them. */
    private fun Peer.operate(to: String, messageId: String, type: Int) {
        val model = JsonObject().apply { addProperty("messageId", messageId); addProperty("sessionId", phone); addProperty("sender", phone); addProperty("type", type) }
        // Sent with intent 3, with the target message id also passed as the third argument.
        send(3, model, messageId, 0, 0, listOf(to))
    }
}

package com.velrito.qchat

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.database.ROBOT_ID
import com.velrito.qchat.friend.FriendSessionAdapter
import com.velrito.qchat.friend.activity.ToChatActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.stubserver.QChatServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Chat (jobs B1-B15): a chat with a friend who is a peer on the replacement's WebSocket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatJobsTest {

    private lateinit var server: QChatServer
    private val peers = ArrayList<Peer>()

    @Before
    fun startServer() {
        AppFlow.resetEventBus()
        server = QChatServer.start()
    }

    @After
    fun stopServer() {
        // The app's singletons outlive a test: log out so the next test starts unregistered.
        if (accountManager.currentAccount != null) {
            var done = false
            accountManager.logout(false) { _, _ -> done = true }
            AppFlow.waitFor("the logout") { done }
        }
        peers.forEach { it.close() }
        server.close()
        // Lets the main looper run what the logout and the closed sockets posted, before the
        // test's end drops it (the next test of this class shares the app's singletons).
        Screens.idle(2)
    }

    @Test
    fun b1_opensAChatReadsItsHistoryAndMarksItRead() {
        val (main, bob) = friends("13722070001", "13722071001")
        bob.sendText(main.me, "第一条")
        bob.sendText(main.me, "第二条")
        AppFlow.waitFor("two unread in the session") { sessionManager.getSession(bob.phone)?.unread == 2 }
        AppFlow.waitFor("two unread on the friend row") { friendRow(main.activity, bob.phone)?.let { text(it, R.id.unread) } == "2" }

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
        val sent = pkg(bob, 0)
        assertEquals("你好 Bob", sent.get("content").asString)
        AppFlow.waitFor("the message sent (status 2)") { messageManager.getMessage(sent.get("id").asString)?.status == 2 }
        assertTrue(shownTexts(chat).contains("你好 Bob"))
    }

    @Test
    fun b3_sendsALinkCard() {
        val (main, bob) = friends("13722070003", "13722071003")
        val chat = openChat(main.activity, bob.phone)
        val link = "http://127.0.0.1:9/page"
        chat.findViewById<EditText>(R.id.field).setText("看看 $link")
        // The bar hands the text to LinkParseView, which asks common/link-resolv a second later.
        val preview = chat.findViewById<View>(R.id.layout_link_parse)
        AppFlow.waitFor("the link preview") { preview.visibility == View.VISIBLE && preview.tag != null }
        Screens.shot(chat, "b3-link-preview")
        chat.findViewById<View>(R.id.nav_bar).findViewById<View>(R.id.send).performClick()
        val sent = pkg(bob, 0)
        assertEquals(7, sent.get("type").asInt)
        assertEquals("看看 $link", sent.get("content").asString)
        assertEquals(link, sent.get("describe1").asString)
    }

    @Test
    fun b14_chatsWithTheBuiltInRobot() {
        val (main, _) = friends("13722070014", "13722071014")
        val chat = openChat(main.activity, ROBOT_ID)
        assertEquals(2, chat.session.type)
        type(chat, "1+2")
        AppFlow.waitFor("the robot's answer") { shownTexts(chat).contains("1+2=3") }
        val answer = rows(chat).first { it.content == "1+2=3" }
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
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { text(it, R.id.name) in listOf("Bob", bob.phone) }
        row.performClick()
        val chat = AppFlow.next(picker, ChatActivity::class.java)
        assertEquals(bob.phone, chat.sessionId)
        assertEquals(0, chat.session.type)
    }

    @Test
    fun b10_receivesMessagesPushedOverTheSocket() {
        val (main, bob) = friends("13722070010", "13722071010")
        val chat = openChat(main.activity, bob.phone)
        val id = bob.sendText(main.me, "在吗")
        AppFlow.waitFor("the pushed message on the open chat") { shownTexts(chat).contains("在吗") }
        val stored = messageManager.getMessage(id)!!
        assertEquals(3, stored.status)
        assertEquals(1, stored.source)
        assertEquals(0, sessionManager.getSession(bob.phone)!!.unread)
    }

    // ---- helpers ----

    private class Me(val activity: MainActivity, val me: String)

    /** I register as Alice from the launcher; Bob, a peer, becomes my friend. */
    private fun friends(me: String, other: String, name: String = "Bob"): Pair<Me, Peer> {
        val bob = server.peer(other).register(name).also { it.login(); it.connect(); peers.add(it) }
        val main = AppFlow.registerNewAccount(me, "Alice")
        AppFlow.waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
        var sent = false
        friendManager.inviteFriend(friendManager.getFriend(bob.phone), "Hi") { success, _ -> sent = success }
        AppFlow.waitFor("the invite sent") { sent }
        bob.answerInvite(bob.await(1, 10_000)!!.getAsJsonObject("package"), true)
        AppFlow.waitFor("$name a friend") { friendManager.allFriends.any { it.id == bob.phone && it.type == 0 } }
        return Me(main, me) to bob
    }

    /** Taps the friend's row on the friends tab. */
    private fun openChat(main: MainActivity, phone: String): ChatActivity {
        AppFlow.waitFor("$phone's row on the friends tab") { friendRow(main, phone) != null }
        friendRow(main, phone)!!.findViewById<View>(R.id.item).performClick()
        return AppFlow.next(main, ChatActivity::class.java).also { Screens.idle(1) }
    }

    private fun friendRow(main: MainActivity, phone: String): View? {
        val list = main.findViewById<RecyclerView>(R.id.friend_list)
        val items = (list.adapter as FriendSessionAdapter).items
        return list.findViewHolderForAdapterPosition(items.indexOfFirst { it.id == phone })?.itemView
    }

    /** Types into the bar and taps send. */
    private fun type(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.field).setText(text)
        chat.findViewById<View>(R.id.nav_bar).findViewById<View>(R.id.send).performClick()
    }

    /** The first package of [intent] that [peer] pulls (the app's looper keeps running meanwhile). */
    private fun pkg(peer: Peer, intent: Int): JsonObject {
        var found: JsonObject? = null
        AppFlow.waitFor("intent $intent at ${peer.phone}") { found = found ?: peer.await(intent, 0); found != null }
        return found!!.getAsJsonObject("package")
    }

    private fun rows(chat: ChatActivity): List<MessageModel> = chat.adapter.items.toList()

    private fun shownTexts(chat: ChatActivity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).mapNotNull { text(list.getChildAt(it), R.id.text) }
    }

    private fun text(root: View, id: Int): String? = root.findViewById<TextView>(id)?.text?.toString()
}

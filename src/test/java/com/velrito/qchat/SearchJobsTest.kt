package com.velrito.qchat

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import com.velrito.qchat.account.activity.MyCollectionActivity
import com.velrito.qchat.account.adapter.MyCollectionAdapter2
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.ChatHistoryActivity
import com.velrito.qchat.chat.ChatHistoryAdapter
import com.velrito.qchat.chat.ChatSettingActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.stubserver.QChatServer
import com.velrito.qchat.ui.activity.GlobalSearchActivity
import com.velrito.qchat.ui.adapter.GlobalSearchAdapter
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

/** Search and collections (jobs I1-I2, J1-J2): the search boxes, chat history, my collections. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchJobsTest {

    private lateinit var server: QChatServer

    @Before
    fun startServer() {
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
        server.close()
    }

    @Test
    fun i1_globalSearchFindsAndOpensAFriend() {
        val bob = friendsOnServer("13800001301", "13900001301", "柠檬Bob")
        val main = logIn("13800001301")
        receive(bob, "13800001301", "柠檬茶好喝")

        val search = globalSearch(main, "柠檬")
        val items = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items
        assertEquals("好友", items[0])
        assertEquals(bob.phone, (items[1] as FriendModel).id)
        assertEquals("消息", items[2])
        assertEquals("柠檬茶好喝", (items[3] as MessageModel).content)
        Screens.shot(search, "i1-search")

        row(search, 1).performClick()
        val chat = AppFlow.next(search, ChatActivity::class.java)
        assertEquals(bob.phone, chat.intent.getStringExtra("session_id"))
        bob.close()
    }

    @Test
    fun i2_chatHistoryAndCollectionSearches() {
        val bob = friendsOnServer("13800001302", "13900001302", "Bob")
        val main = logIn("13800001302")
        receive(bob, "13800001302", "周末去爬山")
        receive(bob, "13800001302", "今天下雨")

        val chat = openChat(main, bob.phone)
        chat.findViewById<View>(R.id.btn_right).performClick()
        val settings = AppFlow.next(chat, ChatSettingActivity::class.java)
        settings.findViewById<View>(R.id.history).performClick()
        val history = AppFlow.next(settings, ChatHistoryActivity::class.java)
        search(history, "爬山")
        val found = history.findViewById<RecyclerView>(R.id.list).adapter as ChatHistoryAdapter
        AppFlow.waitFor("the history results") { found.items.isNotEmpty() }
        assertEquals(listOf("周末去爬山"), found.items.map { it.content })

        collect(chat, "今天下雨")
        val collections = fromMe(main)
        search(collections, "下雨")
        val results = (collections.findViewById<RecyclerView>(R.id.list).adapter as MyCollectionAdapter2).items
        assertEquals(listOf("今天下雨"), results.map { it.message!!.content })
        bob.close()
    }

    @Test
    fun j1_collectAMessage() {
        val bob = friendsOnServer("13800001303", "13900001303", "Bob")
        val main = logIn("13800001303")
        receive(bob, "13800001303", "值得收藏")
        collect(openChat(main, bob.phone), "值得收藏")
        val backup = collectionsOnServer("13800001303")
        assertEquals(1, backup.size())
        assertTrue(backup[0].asJsonObject.get("snapshot").asString.contains("值得收藏"))
        bob.close()
    }

    @Test
    fun j2_browseOpenAndDeleteCollections() {
        val bob = friendsOnServer("13800001304", "13900001304", "Bob")
        val main = logIn("13800001304")
        receive(bob, "13800001304", "要删的收藏")
        collect(openChat(main, bob.phone), "要删的收藏")

        val collections = fromMe(main)
        val list = collections.findViewById<RecyclerView>(R.id.list)
        assertEquals(1, list.adapter!!.itemCount)
        Screens.shot(collections, "j2-collections")
        list.getChildAt(0).performLongClick()
        Screens.idle()
        val dialog = collections.supportFragmentManager.findFragmentByTag("normalDialog") as NormalDialog
        dialog.view!!.findViewById<View>(R.id.confirm).performClick()
        AppFlow.waitFor("the collection gone") { list.adapter!!.itemCount == 0 }
        assertEquals(0, collectionManager.getAllCollections().size)
        assertEquals(0, collectionsOnServer("13800001304").size())
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun searchRules_matchByRemarkAndContent_groupedWithTheChosenTypeFirst() {
        val bob = friendsOnServer("13800001311", "13900001311", "Bob")
        server.peer("13800001311").call("PUT", "qchat/friends/13800001311/${bob.phone}", null, "remark=老张", "note=")
        val main = logIn("13800001311")
        receive(bob, "13800001311", "老张的消息")
        collect(openChat(main, bob.phone), "老张的消息")

        val search = globalSearch(main, "老张")
        val titles = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items.filterIsInstance<String>()
        assertEquals(listOf("好友", "消息", "收藏"), titles)
        val items = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items
        assertTrue(items.any { it is CollectionModel })
    }

    // ---- helpers ----

    /** Registers [me] ("Alice") and [friend] on the server as friends; answers the friend. */
    private fun friendsOnServer(me: String, friend: String, friendName: String): Peer {
        server.peer(me).register("Alice")
        val peer = server.peer(friend).register(friendName)
        val invite = peer.call("POST", "qchat/invite", null, "originator=$friend", "accepter=$me", "content=hi")
        server.peer(me).call("POST", "qchat/invite/resolve", null,
                "inviteId=" + invite.getAsJsonObject("data").get("_id").asString, "method=1")
        return peer
    }

    /** From the launcher: logs an account the server already has in; answers the main screen. */
    private fun logIn(phone: String): MainActivity {
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, phone)
        return AppFlow.next(register, MainActivity::class.java)
    }

    private fun receive(from: Peer, me: String, text: String) {
        if (from.received().isEmpty()) from.login().also { from.connect() }
        from.sendText(me, text)
        AppFlow.waitFor("\"$text\" in the store") {
            sessionManager.getSession(from.phone)?.let { s -> messageManager.getMessages(s, null).any { it.content == text } } == true
        }
    }

    private fun openChat(main: MainActivity, friend: String): ChatActivity {
        ChatActivity.launch(main, friend, 0)
        return AppFlow.next(main, ChatActivity::class.java)
    }

    /** Long-presses the message row showing [text] and taps "collect" in its popup. */
    private fun collect(chat: ChatActivity, text: String) {
        val list = chat.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("\"$text\" on the chat screen") { findText(list, text) != null }
        findText(list, text)!!.performLongClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val before = collectionManager.getAllCollections().size
        popup.contentView.findViewById<View>(R.id.collect).performClick()
        AppFlow.waitFor("the collection stored") { collectionManager.getAllCollections().size == before + 1 }
    }

    private fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { findText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The friends tab's search box, then a search for [keywords]; answers the search screen with results. */
    private fun globalSearch(main: MainActivity, keywords: String): GlobalSearchActivity {
        main.supportFragmentManager.findFragmentByTag("FriendFragment")!!.view!!.findViewById<View>(R.id.search).performClick()
        val search = AppFlow.next(main, GlobalSearchActivity::class.java)
        search(search, keywords)
        AppFlow.waitFor("the search results") { search.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount > 0 }
        Screens.idle()
        return search
    }

    private fun search(activity: Activity, keywords: String) {
        val field = activity.findViewById<SearchBar>(R.id.search_bar).findViewById<EditText>(R.id.field)
        field.requestFocus()
        field.setText(keywords)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Screens.idle()
    }

    private fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The Me tab's collections block; answers MyCollectionActivity. */
    private fun fromMe(main: MainActivity): MyCollectionActivity {
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle()
        (main as FragmentActivity).supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!
                .findViewById<View>(R.id.collection_block).performClick()
        return AppFlow.next(main, MyCollectionActivity::class.java)
    }

    private fun collectionsOnServer(me: String): JsonArray =
            server.peer(me).login().getAsJsonObject("backupTransaction").getAsJsonArray("collections")
}

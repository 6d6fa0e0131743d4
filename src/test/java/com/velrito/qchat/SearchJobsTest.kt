/*
 * Exercises search and collections through the app's screens: the global search, chat history, the
 * friend picker and the Me tab's collections. Accounts are either set up on the test server before
 * logIn or registered in the app and befriended; peers send messages over their socket, and tests
 * wait until the local store has them. Searches all go through search(): type into the search bar,
 * fire the search action, let the looper run. Results are read from the adapters' items, where
 * String entries are section titles followed by their models; collections made from a chat row's
 * popup are checked locally and in the server's backup.
 */
package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.account.activity.MyCollectionActivity
import com.velrito.qchat.account.adapter.MyCollectionAdapter2
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.ChatHistoryActivity
import com.velrito.qchat.chat.ChatHistoryAdapter
import com.velrito.qchat.chat.ChatSettingActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleDetailsActivity
import com.velrito.qchat.circle.CircleDetailsAdapter
import com.velrito.qchat.circle.CircleFragment
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentDetailActivity
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.searchVoiceimg
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.activity.ToChatActivity
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.ui.activity.GlobalSearchActivity
import com.velrito.qchat.ui.adapter.GlobalSearchAdapter
import com.velrito.qchat.voice.ui.VoiceReplyDialog
import com.velrito.qchat.voiceimg.VoiceimgFragment
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgCommentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class SearchJobsTest : JobsTestBase() {

    /**
     * A friend's nickname and a message both match one keyword; tapping the friend opens the chat.
     */
    @Test
    fun i1_globalSearchFindsAndOpensAFriend() {
        // The accounts exist on the server first, so logIn finds an account to log in to.
        val bob = friendsOnServer("13800001301", "13900001301", "柠檬Bob")
        val main = logIn("13800001301")
        receive(bob, "13800001301", "柠檬茶好喝")

        val search = globalSearch(main, "柠檬")
        val items = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items
        // Items are titles followed by their models: the friends section comes before messages.
        assertEquals("好友", items[0])
        assertEquals(bob.phone, (items[1] as FriendModel).id)
        assertEquals("消息", items[2])
        assertEquals("柠檬茶好喝", (items[3] as MessageModel).content)
        Screens.shot(search, "i1-search")

        // Row 1 is Bob's friend entry, just below its title.
        row(search, 1).performClick()
        val chat = AppFlow.next(search, ChatActivity::class.java)
        assertEquals(bob.phone, chat.intent.getStringExtra("session_id"))
        bob.close()
    }

    @Test
    fun i1_searchFromACirclesPageOpensAMomentAndAPost() {
        // Search opened from a circle's page, covering moments, circles and posts.
        val details = circleMomentAndPost(AppFlow.registerNewAccount("15909000001", "Alice"), "15909000001", "山海")
        details.findViewById<View>(R.id.title_bar).findViewById<View>(R.id.btn_overflow).performClick()
        val search = results(AppFlow.next(details, GlobalSearchActivity::class.java), "山海")
        val items = items(search)
        // From a circle page the moments section comes first, then circles, then posts.
        assertEquals(listOf("圈子发表", "圈子", "看见"), items.filterIsInstance<String>())
        Screens.shot(search, "i1-search-moments")

        row(search, 1).performClick()
        val moment = AppFlow.next(search, MomentDetailActivity::class.java)
        assertEquals((items[1] as CircleMomentModel).id, moment.intent.getStringExtra("extra_moment_id"))
        // The post's index is found by type, since section positions depend on how many results
        // come before.
        val post = items.indexOfFirst { it is VoiceimgModel }
        row(search, post).performClick()
        val comments = AppFlow.next(search, VoiceimgCommentActivity::class.java)
        assertEquals((items[post] as VoiceimgModel).id, comments.intent.getStringExtra(VoiceimgCommentActivity.EXTRA_VOICEIMG_ID))
    }

    @Test
    fun i1_sendsAVoiceMessageToAResult() {
        // A voice reply sent from a search result's microphone.
        val main = AppFlow.registerNewAccount("15909000003", "Alice")
        val bob = befriend(peer("15909100003", "Bob"))
        val search = globalSearch(main, bob.phone)
        // The permission is granted only now, just before the dialog opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone()
        row(search, 1).findViewById<View>(R.id.microphone).performClick()
        val dialog = fragment(search, VoiceReplyDialog::class.java).view!!
        // Waits for the recording to begin before timing two seconds of it.
        AppFlow.waitFor("the recording") { reads > 0 }
        val start = System.currentTimeMillis()
        // Waits on the wall clock, not the looper, so the recording gets real time.
        AppFlow.waitFor("two seconds of speech") { System.currentTimeMillis() - start > 2000 }
        // The recognizer stand-in hears no words: the text is written by hand, which stops the recording.
        dialog.findViewById<View>(R.id.voice_content).performClick()
        // The recording counts as stopped when reads does not change over 600 ms.
        AppFlow.waitFor("the recording stopped") { val before = reads; Thread.sleep(600); before == reads }
        Screens.idle(1)
        dialog.findViewById<EditText>(R.id.et_voice_content).setText("马上到")
        Screens.idle(1)
        // Sliding the card up sends: the search screen sends the voice to the result's chat.
        val card = dialog.findViewById<View>(R.id.content_layout)
        // A swipe up from 80% to 10% of the screen height (on a 1280-pixel screen, 1024 to 128);
        // every event has downTime now and eventTime now + 100.
        val now = SystemClock.uptimeMillis()
        val height = card.resources.displayMetrics.heightPixels.toFloat()
        listOf(MotionEvent.ACTION_DOWN to height * 0.8f, MotionEvent.ACTION_MOVE to height * 0.1f, MotionEvent.ACTION_UP to height * 0.1f)
                .forEach { (action, y) -> card.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, action, 100f, y, 0)) }
        // The voice message is the type 3.
        var voice: JsonObject? = null
        AppFlow.waitFor("the voice at Bob") {
            // Among the intent 0 packages Bob received, the first of type 3.
            voice = bob.received().filter { it.get("intent").asInt == 0 }.map { it.getAsJsonObject("package") }.firstOrNull { it.get("type").asInt == 3 }
            voice != null
        }
        assertEquals("马上到", voice!!.get("content").asString)
    }

    /**
     * Keyword searches inside one chat's history and in my collections.
     */
    @Test
    fun i2_chatHistoryAndCollectionSearches() {
        val bob = friendsOnServer("13800001302", "13900001302", "Bob")
        val main = logIn("13800001302")
        receive(bob, "13800001302", "周末去爬山")
        receive(bob, "13800001302", "今天下雨")

        val chat = openChat(main, bob.phone)
        // The chat's right button opens its settings, which hold the history entry.
        chat.findViewById<View>(R.id.btn_right).performClick()
        val settings = AppFlow.next(chat, ChatSettingActivity::class.java)
        settings.findViewById<View>(R.id.history).performClick()
        val history = AppFlow.next(settings, ChatHistoryActivity::class.java)
        search(history, "爬山")
        val found = history.findViewById<RecyclerView>(R.id.list).adapter as ChatHistoryAdapter
        AppFlow.waitFor("the history results") { found.items.isNotEmpty() }
        // Only the message containing the keyword is kept.
        assertEquals(listOf("周末去爬山"), found.items.map { it.content })

        collect(chat, "今天下雨")
        val collections = fromMe(main)
        // The collection search matches on the collected message's content.
        search(collections, "下雨")
        val results = (collections.findViewById<RecyclerView>(R.id.list).adapter as MyCollectionAdapter2).items
        assertEquals(listOf("今天下雨"), results.map { it.message!!.content })
        bob.close()
    }

    /**
     * Collecting a message also backs it up on the server.
     */
    @Test
    fun j1_collectAMessage() {
        val bob = friendsOnServer("13800001303", "13900001303", "Bob")
        val main = logIn("13800001303")
        receive(bob, "13800001303", "值得收藏")
        collect(openChat(main, bob.phone), "值得收藏")
        val backup = collectionsOnServer("13800001303")
        // Exactly one collection is in the backup, its snapshot holding the message.
        assertEquals(1, backup.size())
        assertTrue(backup[0].asJsonObject.get("snapshot").asString.contains("值得收藏"))
        bob.close()
    }

    /**
     * The collection is listed, then deleted by long press and confirmation.
     */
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
        // Lets the confirmation dialog show before it is looked up by tag.
        Screens.idle()
        val dialog = collections.supportFragmentManager.findFragmentByTag("normalDialog") as NormalDialog
        dialog.view!!.findViewById<View>(R.id.confirm).performClick()
        AppFlow.waitFor("the collection gone") { list.adapter!!.itemCount == 0 }
        assertEquals(0, collectionManager.getAllCollections().size)
        // Deletion empties both the local store and the server backup.
        assertEquals(0, collectionsOnServer("13800001304").size())
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun searchRules_matchByRemarkAndContent_groupedWithTheChosenTypeFirst() {
        val bob = friendsOnServer("13800001311", "13900001311", "Bob")
        // The remark is set on the server before login, so the app loads Bob under it.
        server.peer("13800001311").call("PUT", "qchat/friends/13800001311/${bob.phone}", null, "remark=老张", "note=")
        val main = logIn("13800001311")
        receive(bob, "13800001311", "老张的消息")
        collect(openChat(main, bob.phone), "老张的消息")

        // The remark matches Bob, the message and its collection, grouped in that order.
        val search = globalSearch(main, "老张")
        val titles = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items.filterIsInstance<String>()
        assertEquals(listOf("好友", "消息", "收藏"), titles)
        val items = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items
        assertTrue(items.any { it is CollectionModel })
    }

    @Test
    fun searchRules_theCircleAndVoiceimgTabsPutTheirOwnTypeFirst() {
        val main = AppFlow.registerNewAccount("15909000002", "Alice")
        // The circle page is closed so the taps go to the main screen.
        circleMomentAndPost(main, "15909000002", "湖畔").finish()
        (main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment).view!!
                .findViewById<View>(R.id.title_bar).findViewById<View>(R.id.btn_left).performClick()
        val fromCircles = results(AppFlow.next(main, GlobalSearchActivity::class.java), "湖畔")
        // From the Circle tab, moments come first.
        assertEquals("圈子发表", items(fromCircles)[0])
        main.findViewById<View>(R.id.tab_voiceimg).performClick()
        fragment(main, VoiceimgFragment::class.java).view!!.findViewById<View>(R.id.voiceimg_search).performClick()
        val fromPosts = results(AppFlow.next(main, GlobalSearchActivity::class.java), "湖畔")
        // From the Voiceimg tab, posts come first while the same three sections remain.
        assertEquals("看见", items(fromPosts)[0])
        assertEquals(setOf("圈子发表", "圈子", "看见"), items(fromPosts).filterIsInstance<String>().toSet())
    }

    @Test
    fun searchRules_theFriendPickerMatchesPinyinInitials() {
        val main = AppFlow.registerNewAccount("15909000004", "Alice")
        befriend(peer("15909100004", "张三"))
        befriend(peer("15909200004", "李四"))
        // Both friends are in the store before the picker opens.
        AppFlow.waitFor("both names") { friendManager.allFriends.map { it.displayName }.containsAll(listOf("张三", "李四")) }
        main.findViewById<View>(R.id.btn_right).performClick()
        // The chat entry in the popup the right button opens.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.chat).performClick()
        val picker = AppFlow.next(main, ToChatActivity::class.java)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("both friends listed") { list.adapter!!.itemCount == 2 }
        // "zs" holds the pinyin initials of 张三 and not of 李四.
        search(picker, "zs")
        // Checks both the adapter and the attached rows, so the filtered list has also been drawn.
        AppFlow.waitFor("only 张三 kept") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("张三", text(list.getChildAt(0), R.id.name))
    }

    // ---- helpers ----

    /** Registers [me] ("Alice") and [friend] on the server as friends; answers the friend. */
    private fun friendsOnServer(me: String, friend: String, friendName: String): Peer {
        server.peer(me).register("Alice")
        val peer = server.peer(friend).register(friendName)
        // The friend sends the invite; the account then resolves it by the _id from that response.
        val invite = peer.call("POST", "qchat/invite", null, "originator=$friend", "accepter=$me", "content=hi")
        server.peer(me).call("POST", "qchat/invite/resolve", null,
                "inviteId=" + invite.getAsJsonObject("data").get("_id").asString, "method=1")
        return peer
    }

    /** From the launcher: logs an account the server already has in; answers the main screen. */
    private fun logIn(phone: String): MainActivity {
        // The register screen is the way in from the launcher.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, phone)
        return AppFlow.next(register, MainActivity::class.java)
    }

    private fun receive(from: Peer, me: String, text: String) {
        // The peer logs in and connects only on first use, while it has received nothing; later
        // calls reuse that session.
        if (from.received().isEmpty()) from.login().also { from.connect() }
        from.sendText(me, text)
        // Waits until the text is among the stored messages of Bob's session.
        AppFlow.waitFor("\"$text\" in the store") {
            sessionManager.getSession(from.phone)?.let { s -> messageManager.getMessages(s, null).any { it.content == text } } == true
        }
    }

    private fun openChat(main: MainActivity, friend: String): ChatActivity {
        // Opens the chat directly rather than through the friends tab.
        ChatActivity.launch(main, friend, 0)
        return AppFlow.next(main, ChatActivity::class.java)
    }

    /** Long-presses the message row showing [text] and taps "collect" in its popup. */
    private fun collect(chat: ChatActivity, text: String) {
        val list = chat.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("\"$text\" on the chat screen") { findText(list, text) != null }
        findText(list, text)!!.performLongClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // Counting before the tap lets the wait detect exactly one new collection.
        val before = collectionManager.getAllCollections().size
        popup.contentView.findViewById<View>(R.id.collect).performClick()
        AppFlow.waitFor("the collection stored") { collectionManager.getAllCollections().size == before + 1 }
    }

    /**
     * Depth-first; returns the first TextView whose text equals [text] exactly, or null.
     */
    private fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is android.view.ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { findText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The friends tab's search box, then a search for [keywords]; answers the search screen with results. */
    private fun globalSearch(main: MainActivity, keywords: String): GlobalSearchActivity {
        // The search box on the friends tab opens the search screen.
        main.supportFragmentManager.findFragmentByTag("FriendFragment")!!.view!!.findViewById<View>(R.id.search).performClick()
        return results(AppFlow.next(main, GlobalSearchActivity::class.java), keywords)
    }

    /** A search for [keywords] on the search screen; answers the screen once it shows results. */
    private fun results(search: GlobalSearchActivity, keywords: String): GlobalSearchActivity {
        search(search, keywords)
        // Waits until the list has at least one item, then lets the looper settle.
        AppFlow.waitFor("the search results") { search.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount > 0 }
        Screens.idle()
        return search
    }

    private fun items(search: GlobalSearchActivity) = (search.findViewById<RecyclerView>(R.id.list).adapter as GlobalSearchAdapter).items

    /**
     * Focus, text, then the search action: the same order a keyboard would give.
     */
    private fun search(activity: Activity, keywords: String) {
        val field = activity.findViewById<View>(R.id.search_bar).findViewById<EditText>(R.id.field)
        field.requestFocus()
        field.setText(keywords)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Screens.idle()
    }

    private fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Scrolls first so the row at [position] has a view holder; otherwise the !! fails.
        list.scrollToPosition(position)
        Screens.idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * My circle [word] with my moment and my post about [word] (sent from another device), which the app
     * stores as it shows them: the Voiceimg tab's feed, then the circle's page. Answers that page.
     */
    private fun circleMomentAndPost(main: MainActivity, me: String, word: String): CircleDetailsActivity {
        var circle: CircleModel? = null
        // The callback stores the new circle; its id is filled once the server answers.
        circleManager.createCircle(MediaFactory.createForImage(photo("$word.png", Color.CYAN).path), word) { _, c, _ -> circle = c }
        AppFlow.waitFor("the circle $word") { circle?.id?.isNotEmpty() == true }
        val peer = server.peer(me)
        // The moment is posted straight to the server, as if from another device.
        peer.call("POST", "qchat/circle-moments/timeline", JsonObject().apply {
            addProperty("circleId", circle!!.id); addProperty("sender", me)
            add("data", JsonObject().apply { addProperty("text", "${word}边走了一整天") })
        })
        // The image is uploaded first; the post refers to it by the value upload returns.
        val image = peer.upload("p.png", photo("p.png", Color.MAGENTA).readBytes())
        peer.call("POST", "qchat/voice-image/post", JsonObject().apply {
            addProperty("sender", me); addProperty("text", "${word}的日落")
            add("contents", JsonArray().apply { add(JsonObject().apply {
                addProperty("image", image); addProperty("width", 400); addProperty("height", 400); addProperty("ext", "png")
            }) })
        })
        // Opening the Voiceimg tab makes the app store the post, which the database search then
        // finds.
        main.findViewById<View>(R.id.tab_voiceimg).performClick()
        AppFlow.waitFor("the post stored") { Database.INSTANCE.account!!.searchVoiceimg(word).isNotEmpty() }
        main.findViewById<View>(R.id.tab_circle).performClick()
        Screens.idle(1)
        val tab = main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment
        val list = tab.view!!.findViewById<RecyclerView>(R.id.list)
        // The circle's row must be attached before its avatar can be tapped.
        AppFlow.waitFor("$word on the Circle tab") { (0 until list.childCount).any { text(list.getChildAt(it), R.id.name) == word } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { text(it, R.id.name) == word }.findViewById<View>(R.id.avatar).performClick()
        val details = AppFlow.next(main, CircleDetailsActivity::class.java)
        val moments = details.findViewById<RecyclerView>(R.id.list).adapter as CircleDetailsAdapter
        // Waits for the posted moment on the circle's page.
        AppFlow.waitFor("the moment shown") { moments.items.any { it.text == "${word}边走了一整天" } }
        return details
    }

    /** The Me tab's collections block; answers MyCollectionActivity. */
    private fun fromMe(main: MainActivity): MyCollectionActivity {
        // The collections block lives in the Me tab's fragment.
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle()
        (main as FragmentActivity).supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!
                .findViewById<View>(R.id.collection_block).performClick()
        return AppFlow.next(main, MyCollectionActivity::class.java)
    }

    /**
     * Logging in returns the account's backup, whose collections list is read.
     */
    private fun collectionsOnServer(me: String): JsonArray =
            server.peer(me).login().getAsJsonObject("backupTransaction").getAsJsonArray("collections")
}

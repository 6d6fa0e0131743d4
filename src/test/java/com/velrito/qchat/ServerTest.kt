/*
 * Drives the app against a local stub server. A new account registers through the UI, and a second
 * client then registers, logs in, connects and sends it a text. The test waits first for the
 * message in the session store and then for it on the chat screen, so a failure shows whether
 * delivery or display broke. A server starts before each test and closes after it.
 */
package com.velrito.qchat

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.stubserver.QChatServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app against the replacement server: registering, and a message from a second client. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ServerTest {

    private lateinit var server: QChatServer

    @Before
    fun startServer() {
        // Each test gets a new server, so accounts registered in one test never reach the next.
        server = QChatServer.start()
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun registersAndReceivesAMessageFromAPeer() {
        val main = AppFlow.registerNewAccount("13800138000", "Alice")
        Screens.shot(main, "3-main")
        assertEquals("13800138000", accountManager.currentAccount!!.phone)

        val peer = server.peer("13900139000").register("Bob")
        peer.login()
        peer.connect()
        peer.sendText("13800138000", "你好 Alice")
        AppFlow.waitFor("the message in the store") {
            sessionManager.getSession("13900139000")?.let { s -> messageManager.getMessages(s, null).any { it.content == "你好 Alice" } } == true
        }

        ChatActivity.launch(main, "13900139000", 0)
        val chat = AppFlow.next(main, ChatActivity::class.java)
        AppFlow.waitFor("the message on the chat screen") {
            // Only rows that are laid out are children of the RecyclerView, so the wait ends once
            // the row holding the text has been bound on screen.
            val list = chat.findViewById<RecyclerView>(R.id.list)
            (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.text)?.text == "你好 Alice" }
        }
        Screens.shot(chat, "4-chat")
        peer.close()
    }
}

/*
 * Exercises the privacy and settings screens through their views and checks the outcome in the
 * app's managers and on the stub server. Each job test registers or logs in a fresh phone number,
 * walks from the Me tab to a screen, taps switches or keys, and waits for the manager state to
 * change. relogIn is the shared way to cause an account change. After it, the lock or PIN dialog
 * is looked up by type among the register screen's fragments. The two rule tests seed state
 * directly, in privacyManager or in the server's backup, before the UI checks run.
 */
package com.velrito.qchat

import android.app.Activity
import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.account.activity.ApplicationLockActivity
import com.velrito.qchat.account.activity.ConcealActivity
import com.velrito.qchat.account.activity.PINPasswordActivity
import com.velrito.qchat.account.activity.SettingActivity
import com.velrito.qchat.account.dialog.InputApplicationLockPasswordDialog
import com.velrito.qchat.account.dialog.InputPinPasswordDialog
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.ChatSettingActivity
import com.velrito.qchat.common.getTempDir
import com.velrito.qchat.manager.account.PrivacyStatus
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.pushBlocker
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Settings and privacy (jobs H1-H6): the Me tab's privacy and settings screens, chat settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsJobsTest : JobsTestBase() {

    @Test
    fun h1_appLockAsksForTheCodeOnReturn() {
        val main = AppFlow.registerNewAccount("13800001201", "Alice")
        // Turning the app-lock switch on first opens the code screen rather than flipping at once,
        // which is why the switch is only checked after the code is set.
        val conceal = fromMe(main, R.id.privacy, ConcealActivity::class.java)
        conceal.findViewById<SwitchCompat>(R.id.allow_im_lock).performClick()
        val lock = AppFlow.next(conceal, ApplicationLockActivity::class.java)
        // The same four digits go in twice on the lock screen's keypad before the switch turns on
        // and userLock holds them.
        type(lock.window.decorView, "1357")
        type(lock.window.decorView, "1357")
        AppFlow.waitFor("the lock switch on") { conceal.findViewById<SwitchCompat>(R.id.allow_im_lock).isChecked }
        assertEquals("1357", privacyManager.userLock)

        // The delay: "1min" (the second row) locks a return after a sixth of it, 10 s.
        conceal.findViewById<View>(R.id.lock_time).performClick()
        Screens.idle()
        // The delay picker is found by its fragment tag. Row index 1 is the second option, and the
        // asserts that follow show it is the one-minute delay of 60 000 ms.
        dialogView(conceal, "").findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick()
        Screens.idle()
        assertEquals("1min", conceal.findViewById<TextView>(R.id.lock_time).text.toString())
        assertEquals(60 * 1000L, privacyManager.delayTime)

        // An account change (out and in again) asks for the code; a wrong one keeps the lock.
        val register = relogIn(main, "13800001201")
        // The lock dialog must be attached to the register screen once the same account is back;
        // the helper fails the test if it is missing.
        val dialog = lockDialog(register)!!
        Screens.shot(register, "h1-lock")
        type(dialog.view!!, "0000")
        Screens.idle()
        // A wrong code leaves the dialog open and shows the wrong-entry hint, whose count starts
        // at 1.
        assertEquals("1次输入错误", dialog.view!!.findViewById<TextView>(R.id.hint_application_lock).text.toString())
        type(dialog.view!!, "1357")
        AppFlow.waitFor("the lock dialog to close") { lockDialog(register, false) == null }

        // Back from the background: within a sixth of the delay no lock, after it the code again.
        assertNull(awayAndBack(register, 2_000))
        assertNotNull(awayAndBack(register, 11_000))
    }

    @Test
    fun h2_privacyModeHidesPrivateFriends() {
        // The friendship and the private mark exist on the server before the first login; with
        // privacy mode still off, the private friend is listed.
        val bob = friendsOnServer("13800001202", "Alice", "13900001202", "Bob")
        makePrivate("13800001202", bob.phone)
        val main = logIn("13800001202")
        assertTrue(friendShown(bob.phone))

        val conceal = fromMe(main, R.id.privacy, ConcealActivity::class.java)
        conceal.findViewById<SwitchCompat>(R.id.allow_conceal_model).performClick()
        // The PIN screen is filled in two rounds, each sent with the same button: first the PIN
        // with a mail address, then the PIN again.
        val pin = AppFlow.next(conceal, PINPasswordActivity::class.java)
        pin.findViewById<EditText>(R.id.pwdEditText).setText("2468")
        pin.findViewById<EditText>(R.id.edit_email).setText("alice@example.com")
        pin.findViewById<View>(R.id.button).performClick()
        pin.findViewById<EditText>(R.id.pwdEditText).setText("2468")
        pin.findViewById<View>(R.id.button).performClick()
        AppFlow.waitFor("the PIN set") { privacyManager.isOpenPIN() }
        // single() fails unless exactly one PIN mail reached the server, and its pinCode field
        // must carry the code typed.
        assertEquals("2468", server.pinMails().single().get("pinCode").asString)
        assertTrue(conceal.findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked)

        // After an account change the PIN is asked for; a wrong one masks the private friend.
        val register = relogIn(main, "13800001202")
        // The PIN dialog takes its code through a text field, not a keypad. A wrong code sets the
        // status to MASK, and the private friend then drops out of the sorted friend list.
        type(pinDialog(register), "1111")
        AppFlow.waitFor("the mask") { privacyManager.privacyStatus == PrivacyStatus.MASK }
        assertFalse(friendShown(bob.phone))
    }

    @Test
    fun h3_letOthersFindMeByPhone() {
        val main = AppFlow.registerNewAccount("13800001203", "Alice")
        val conceal = fromMe(main, R.id.privacy, ConcealActivity::class.java)
        val switch = conceal.findViewById<SwitchCompat>(R.id.allow_find_me_by_phone)
        // A new account is findable by phone, and one click turns that off on the account record.
        assertTrue(switch.isChecked)
        switch.performClick()
        AppFlow.waitFor("searchMe off") { accountManager.currentAccount?.searchMe == false }
        val bob = server.peer("13900001203").register("Bob")
        // Another registered user queries the profile endpoint for this number; an empty data
        // array shows the setting reached the server.
        val found = bob.call("POST", "qchat/account-profile/", null, "filter=1", "queryList[]=13800001203")
        assertEquals(0, found.getAsJsonArray("data").size())
    }

    @Test
    fun h4_clearAllChatData() {
        val bob = friendsOnServer("13800001204", "Alice", "13900001204", "Bob")
        val main = logIn("13800001204")
        bob.login()
        bob.connect()
        bob.sendText("13800001204", "旧消息")
        // The message must be stored before clearing; otherwise the none check below would pass
        // without anything being cleared.
        AppFlow.waitFor("the message in the store") { messages(bob.phone).isNotEmpty() }
        val conceal = fromMe(main, R.id.privacy, ConcealActivity::class.java)
        conceal.findViewById<View>(R.id.clear_im_info).performClick()
        // Clearing asks for confirmation in an AlertDialog. Only the positive button clears, and
        // the toast text marks that the clearing is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the history cleared") { ShadowToast.getTextOfLatestToast() == "聊天数据已清除" }
        assertTrue(messages(bob.phone).none { it.content == "旧消息" })
        bob.close()
    }

    @Test
    fun h5_playbackPrefsAndClearCache() {
        val main = AppFlow.registerNewAccount("13800001205", "Alice")
        val setting = fromMe(main, R.id.setting, SettingActivity::class.java)
        val video = setting.findViewById<SwitchCompat>(R.id.allow_auto_load_video_to_voice_image)
        // Each switch starts from the stored preference. The asserts follow the clicks with no
        // wait, so the preference must flip during the click itself.
        val before = configManager.autoPlayVideoForVoiceImg
        assertEquals(before, video.isChecked)
        video.performClick()
        assertEquals(!before, configManager.autoPlayVideoForVoiceImg)
        setting.findViewById<SwitchCompat>(R.id.allow_auto_save_file_when_use_camera).performClick()
        assertEquals(setting.findViewById<SwitchCompat>(R.id.allow_auto_save_file_when_use_camera).isChecked,
                configManager.autoSaveFileToAlbumWhenUseCanera)

        // A file is written into the temp dir first, creating the dir if needed, so clearing the
        // cache has something to delete; the check is that the file is gone afterwards.
        val cached = java.io.File(setting.getTempDir(), "old.tmp").apply { parentFile.mkdirs(); writeText("x") }
        setting.findViewById<View>(R.id.clear_cache).performClick()
        AppFlow.waitFor("the cache cleared") { ShadowToast.getTextOfLatestToast() == "已清理缓存" }
        assertFalse(cached.exists())
    }

    @Test
    fun h6_doNotDisturbForAChat() {
        val bob = friendsOnServer("13800001206", "Alice", "13900001206", "Bob")
        val main = logIn("13800001206")
        val settings = chatSettings(main, bob.phone)
        settings.findViewById<SwitchCompat>(R.id.disturb_switch).performClick()
        AppFlow.waitFor("the chat blocked") { pushBlocker.isBlocked(bob.phone) }
        // The block also reaches the server: the account's backup, read at login, must list
        // exactly one entry, keyed by the friend's phone as sessionId.
        assertEquals(bob.phone, blockersOnServer("13800001206").single().asJsonObject.get("sessionId").asString)
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun lockRules_maskPinComesFirstOnAnAccountChange() {
        friendsOnServer("13800001212", "Alice", "13900001212", "Bob")
        val main = logIn("13800001212")
        // Both stored (the screens keep them apart): the PIN wins.
        assertTrue(privacyManager.setupPIN("1470"))
        privacyManager.userLock = "2580"
        // Log out and in again: the account change asks for the PIN, not the lock code.
        val register = relogIn(main, "13800001212")
        // pinDialog asserts that the PIN dialog shows, and the lock lookup with required false
        // must find nothing.
        pinDialog(register)
        assertNull(lockDialog(register, false))
    }

    @Test
    fun dndRule_blockedChatSurvivesAFreshLoginThroughTheBackup() {
        val bob = friendsOnServer("13800001213", "Alice", "13900001213", "Bob")
        // The blocker is uploaded to the account's backup before the app ever logs in, so the
        // switch can only be on if login restores it from the server.
        val blocker = JsonObject().apply { addProperty("sessionId", bob.phone); addProperty("createdTime", 1L) }
        server.peer("13800001213").call("POST", "qchat/backup-transaction/13800001213",
                JsonObject().apply { add("blockers", JsonArray().apply { add(blocker) }) })
        val main = logIn("13800001213")
        assertTrue(chatSettings(main, bob.phone).findViewById<SwitchCompat>(R.id.disturb_switch).isChecked)
    }

    // ---- helpers ----

    /** Registers [me] and [friend] on the server as friends of each other; answers the friend. */
    private fun friendsOnServer(me: String, myName: String, friend: String, friendName: String): Peer {
        // Both accounts exist only on the server here; the app has not logged in as either of
        // them.
        server.peer(me).register(myName)
        val peer = server.peer(friend).register(friendName)
        // The friend sends the invite, and this account resolves it by the id the server returned.
        // The peer returned is registered but neither logged in nor connected, so callers do that
        // themselves when it must send.
        val invite = peer.call("POST", "qchat/invite", null, "originator=$friend", "accepter=$me", "content=hi")
        server.peer(me).call("POST", "qchat/invite/resolve", null,
                "inviteId=" + invite.getAsJsonObject("data").get("_id").asString, "method=1")
        return peer
    }

    private fun makePrivate(me: String, friend: String) {
        // Sets the privacy field of the friend's entry under this account on the server.
        server.peer(me).call("PUT", "qchat/friends/$me/$friend", null, "privacy=1")
    }

    /** From the launcher: logs an account the server already has in; answers the main screen. */
    private fun logIn(phone: String): MainActivity {
        // From launch the app must reach the register screen, where the existing phone logs in,
        // and then the main screen.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, phone)
        return AppFlow.next(register, MainActivity::class.java)
    }

    /** Opens the Me tab and taps [id] there; answers the screen it starts. */
    private fun <T : Activity> fromMe(main: MainActivity, id: Int, cls: Class<T>): T {
        main.findViewById<View>(R.id.tab_account).performClick()
        // Idling lets the tab switch attach the Me fragment before it is looked up by tag; both !!
        // throw if the fragment or its view is missing.
        Screens.idle()
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(id).performClick()
        return AppFlow.next(main, cls)
    }

    private fun chatSettings(main: MainActivity, friend: String): ChatSettingActivity {
        ChatActivity.launch(main, friend, 0)
        val chat = AppFlow.next(main, ChatActivity::class.java)
        // The friend's chat is launched directly, without the session list, and btn_right there
        // opens its settings.
        chat.findViewById<View>(R.id.btn_right).performClick()
        return AppFlow.next(chat, ChatSettingActivity::class.java)
    }

    /**
     * Flattens every group of the sorted friends and matches on id, so a friend counts as shown in
     * whichever group it sits.
     */
    private fun friendShown(phone: String) = sessionManager.sorter.getSortedFriends().values.flatten().any { it.id == phone }

    /**
     * A missing session gives an empty list, so callers can wait for messages before the session
     * exists.
     */
    private fun messages(friend: String) = sessionManager.getSession(friend)?.let { messageManager.getMessages(it, null) } ?: emptyList()

    /**
     * Logs in through a peer client for the same phone and reads blackList from the backup in the
     * login answer. This is the server's copy, read apart from the app.
     */
    private fun blockersOnServer(me: String): JsonArray =
            server.peer(me).login().getAsJsonObject("backupTransaction").getAsJsonArray("blackList")

    /** Logs out (the app goes to the register screen) and in again; answers the register screen. */
    private fun relogIn(main: MainActivity, phone: String): RegisterActivity {
        // The logout callback is ignored; the move to the register screen is what the next line
        // waits for.
        accountManager.logout { _, _ -> }
        val register = AppFlow.next(main, RegisterActivity::class.java)
        AppFlow.logIn(register, phone)
        // Waits for the account itself, then idles so a lock or PIN dialog raised by the login is
        // attached before callers look for it.
        AppFlow.waitFor("the account back") { accountManager.currentAccount?.phone == phone }
        Screens.idle()
        return register
    }

    /** Every started activity stopped (the app in the background) for [away] ms, then [front] back. */
    private fun awayAndBack(front: Activity, away: Long): InputApplicationLockPasswordDialog? {
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        // Resumed activities are paused first. The time is taken before stopping, so the
        // background time the app records can be compared with it.
        monitor.getActivitiesInStage(Stage.RESUMED).forEach { controller(it).pause() }
        val left = System.currentTimeMillis()
        (monitor.getActivitiesInStage(Stage.PAUSED) + monitor.getActivitiesInStage(Stage.STARTED)).forEach { controller(it).stop() }
        // Waits until the app has stored a sleep time no earlier than the moment of leaving, which
        // shows it saw the app go to the background.
        AppFlow.waitFor("the app in the background") { privacyManager.sleepTime >= left }
        // Shifting the stored sleep time back by [away] makes the return look that much later
        // without a real wait.
        privacyManager.sleepTime -= away
        // Only [front] comes back, going from stopped through restart and resume to the
        // foreground.
        controller(front).restart().resume()
        Screens.idle()
        // Null means the return raised no lock.
        return lockDialog(front, false)
    }

    private fun lockDialog(activity: Activity, required: Boolean = true): InputApplicationLockPasswordDialog? {
        // Searches all fragments of the activity by type. With required false, a missing dialog
        // comes back as null instead of failing the test.
        val dialog = (activity as FragmentActivity).supportFragmentManager.fragments
                .firstOrNull { it is InputApplicationLockPasswordDialog } as InputApplicationLockPasswordDialog?
        if (required) assertTrue("the lock dialog shows", dialog != null)
        return dialog
    }

    private fun pinDialog(activity: Activity): EditText {
        val dialog = (activity as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is InputPinPasswordDialog }
        assertTrue("the PIN dialog shows", dialog != null)
        // Fails with a message when no PIN dialog is attached; otherwise returns its PIN field for
        // the EditText overload of type.
        return dialog!!.view!!.findViewById(R.id.pwdEditText)
    }

    private fun dialogView(activity: Activity, tag: String): View =
            (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)!!.view!!

    /** Taps the digits on a number keyboard under [root]. */
    private fun type(root: View, digits: String) {
        val keys = intArrayOf(R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
                R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9)
        // Each digit char minus '0' is the index into keys, so '7' taps key_7; a non-digit indexes
        // outside the array and throws.
        digits.forEach { root.findViewById<View>(keys[it - '0']).performClick() }
    }

    private fun type(field: EditText, digits: String) {
        // Sets the whole code at once, then idles so whatever the text change triggers has run
        // before the caller checks.
        field.setText(digits)
        Screens.idle()
    }
}

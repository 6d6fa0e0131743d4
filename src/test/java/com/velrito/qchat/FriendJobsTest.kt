/*
 * Robolectric end-to-end tests drive the friend and invite screens against the test server. Each
 * test registers or logs in its own phone number, creates peers and taps real views. It then waits
 * for screens, toasts, local friend records or server data to change. Device contacts and album
 * photos come from in-memory content providers registered through serve, and QR codes are made and
 * read back with ZXing. The retry test swaps both the Rx computation scheduler and the server
 * address, and restores them in a finally block.
 */
package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velrito.qchat.account.dialog.InviteNormalDialog
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.camera.capture.CaptureActivity
import com.velrito.qchat.camera.capture.decode.QRCodeEncoder
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.insertOrReplace
import com.velrito.qchat.friend.InviteActivity
import com.velrito.qchat.friend.InviteDetailActivity
import com.velrito.qchat.friend.InviteHistoryActivity
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.friend.InviteSendingActivity
import com.velrito.qchat.friend.activity.FriendDetailActivity
import com.velrito.qchat.friend.activity.FriendNameCardActivity
import com.velrito.qchat.friend.activity.PrivacySettingActivity
import com.velrito.qchat.friend.dialog.EditDialog
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.friend.FriendManager
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.QChatServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** Friends and invites (jobs C1-C11): the friends tab, invites, a friend's profile, QR cards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FriendJobsTest : JobsTestBase() {

    @Test
    fun c1_findsRegisteredContactsAndInvitesThem() {
        // Every test here uses phone numbers no other test in the class uses, so accounts and
        // friendships on the shared server stay apart.
        val me = "13711070001"
        val bob = peer("13711071001", "Bob")
        // Bob's number is registered as a peer, Carol's is written with a space and a dash, Office
        // is a landline and Me is Alice's own number. Serve's caller builds phonebook_label from
        // the first letter, giving B, C, O and M.
        contacts("Bob" to bob.phone, "Carol" to "137 1107-9999", "Office" to "010-12345678", "Me" to me)
        // Registration returns the main screen that popupItem starts from.
        val main = AppFlow.registerNewAccount(me, "Alice")

        val invite = popupItem(main, R.id.invite, InviteActivity::class.java)
        val list = invite.findViewById<RecyclerView>(R.id.list)
        // The list binds its rows asynchronously, so children are read only once exactly two are
        // present.
        AppFlow.waitFor("the contacts") { list.childCount == 2 }
        // The registered contact comes first under its own label; a number that is no mobile and my own are left out.
        assertEquals("已注册用户", text(list.getChildAt(0), R.id.label))
        // Carol is listed even though her number is written with a space and a dash, so the screen
        // must accept that form.
        assertEquals(listOf("Bob", "Carol"), (0 until 2).map { text(list.getChildAt(it), R.id.name) })
        Screens.shot(invite, "c1-invite")

        // Each screen in the chain is reached with AppFlow.next from the one before it: row
        // button, then detail screen, then sending screen.
        list.getChildAt(0).findViewById<View>(R.id.invite).performClick()
        val detail = AppFlow.next(invite, InviteDetailActivity::class.java)
        detail.findViewById<View>(R.id.invite).performClick()
        val sending = AppFlow.next(detail, InviteSendingActivity::class.java)
        sending.findViewById<EditText>(R.id.field).setText("我是 Alice")
        sending.findViewById<View>(R.id.invite).performClick()
        AppFlow.waitFor("the sent toast") { ShadowToast.getTextOfLatestToast() == "已向好友发出邀请" }
        // The invite as it reaches Bob names Alice's number as originator and carries the typed
        // greeting as content.
        val notice = pkg(bob, 1)
        assertEquals(me, notice.get("originator").asString)
        assertEquals("我是 Alice", notice.get("content").asString)
    }

    @Test
    fun c2_scansAFriendCardFromAnAlbumImage() {
        val me = "13711070002"
        val bob = peer("13711071002", "Bob")
        val main = AppFlow.registerNewAccount(me, "Alice")
        // A card as the app makes it (createShareUrl type 2), saved as a photo in the album.
        album(png(QRCodeEncoder.syncEncodeQRCode("https://www.share-host.example/app/in-app-share/5c42a990662bbd3705058196?phone=${bob.phone}", 400, Color.BLACK)!!))

        val capture = popupItem(main, R.id.scan, CaptureActivity::class.java)
        // The right button of the capture screen opens the photo list, which is filled from the
        // album provider served above.
        capture.findViewById<View>(R.id.btn_right).performClick()
        AppFlow.waitFor("the album") { find(capture.window.decorView) { it.id == R.id.photo_list && (it as RecyclerView).childCount > 1 } != null }
        (find(capture.window.decorView) { it.id == R.id.photo_list } as RecyclerView).getChildAt(0).performClick()
        // Bob is no friend yet, so his card opens the invite screen.
        val detail = AppFlow.next(capture, InviteDetailActivity::class.java)
        // The scanned card hands Bob's phone to the invite screen as the acceptor extra, so the
        // phone parameter was read from the decoded URL.
        assertEquals(bob.phone, detail.intent.getStringExtra("acceptor"))
    }

    @Test
    fun c3_acceptsAnInvitePopup() {
        val me = "13711070003"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13711071003", "Bob")
        // Bob invites only after Alice's account exists, so the invite reaches the running main
        // screen as an InviteNormalDialog.
        bob.invite(me, "我是 Bob")
        val popup = fragment(main, InviteNormalDialog::class.java)
        assertEquals("我是 Bob", text(popup.view!!, R.id.content))
        Screens.shot(main, "c3-invite-popup")
        popup.view!!.findViewById<View>(R.id.confirm).performClick()

        // The answer reaching Bob carries status 2, the same package kind awaited after accepting
        // from the history in c4.
        val answer = pkg(bob, 2)
        assertEquals(2, answer.get("status").asInt)
        // The friend appears locally only after the answer round-trip, hence the wait. A friend
        // entry with type 0 is what these tests treat as a friend; c9 waits for type 2 after a
        // delete.
        AppFlow.waitFor("Bob among the friends") { friendManager.allFriends.any { it.id == bob.phone && it.type == 0 } }
    }

    @Test
    fun c4_acceptsAnInviteFromTheHistory() {
        val me = "13711070004"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13711071004", "Bob")
        bob.invite(me, "我是 Bob")
        // The user puts the popup off and answers later from the invite history.
        fragment(main, InviteNormalDialog::class.java).view!!.findViewById<View>(R.id.cancel).performClick()
        val history = inviteHistory(main)

        // The button labels have a space between their two characters, so the comparison must
        // include it.
        AppFlow.waitFor("the received invite") { status(history, "我是 Bob")?.text == "同 意" }
        Screens.shot(history, "c4-invite-history")
        status(history, "我是 Bob")!!.performClick()
        // The same row's status button changes text in place once the acceptance goes through.
        AppFlow.waitFor("the invite accepted") { status(history, "我是 Bob")?.text == "已接受" }
        pkg(bob, 2)
        AppFlow.waitFor("Bob among the friends") { friendManager.allFriends.any { it.id == bob.phone && it.type == 0 } }
    }

    @Test
    fun c4_historyShowsTheInviteesRejection() {
        val main = AppFlow.registerNewAccount("13711070014", "Alice")
        val bob = peer("13711071014", "Bob")
        var sent = false
        // The invite is sent through the manager without any screen. getFriend already returns an
        // entry for a phone that is not yet a friend, and sent only turns true on a successful
        // callback.
        friendManager.inviteFriend(friendManager.getFriend(bob.phone), "加个好友") { success, _ -> sent = success }
        AppFlow.waitFor("the invite sent") { sent }
        // Bob answers Alice's invite with false, which the history must show as rejected.
        bob.answerInvite(pkg(bob, 1), false)
        val history = inviteHistory(main)
        AppFlow.waitFor("the rejection shown") { status(history, "加个好友")?.text == "已拒绝" }
    }

    @Test
    fun c5_inviterSeesTheAcceptance() {
        val main = AppFlow.registerNewAccount("13711070005", "Alice")
        // By the time befriend returns, the friendship exists on the server; the main screen still
        // needs time to show the row.
        val bob = befriend(peer("13711071005", "Bob"))
        AppFlow.waitFor("Bob's row on the friends tab") { friendRow(main, "Bob") != null }
        Screens.shot(main, "c5-friends")
        assertEquals(bob.phone, friendManager.allFriends.first { it.name == "Bob" }.id)
    }

    @Test
    fun c6_viewsAFriendsProfile() {
        val main = AppFlow.registerNewAccount("13711070006", "Alice")
        befriend(peer("13711071006", "Bob"))
        val detail = friendDetail(main, "Bob")
        // The profile shows the friend's name in the view with id name, the same view c7 taps to
        // edit the remark.
        assertEquals("Bob", text(detail.window.decorView, R.id.name))
        Screens.shot(detail, "c6-friend-detail")
    }

    @Test
    fun c7_editsAFriendsRemark() {
        val me = "13711070007"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = befriend(peer("13711071007", "Bob"))
        val detail = friendDetail(main, "Bob")
        detail.findViewById<View>(R.id.name).performClick()
        // Tapping the name opens an EditDialog fragment whose edit_comment field takes the remark.
        val edit = fragment(detail, EditDialog::class.java).view!!.findViewById<EditText>(R.id.edit_comment)
        edit.setText("老鲍")
        // Only the Enter key-down is sent; the dialog submits on it without a tap on any button.
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        AppFlow.waitFor("the remark shown") { text(detail.window.decorView, R.id.name) == "老鲍" }
        // The remark must also reach the server, read back from Alice's friend list there.
        assertEquals("老鲍", serverFriend(me, bob.phone).get("remark").asString)
    }

    @Test
    fun c8_setsAFriendPrivate() {
        val me = "13711070008"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = befriend(peer("13711071008", "Bob"))
        // Privacy mode is on (a PIN set up from the Me tab); only then the setting opens.
        privacyManager.setupPIN("1234")
        val detail = friendDetail(main, "Bob")
        detail.findViewById<View>(R.id.privacy_setting).performClick()
        val privacy = AppFlow.next(detail, PrivacySettingActivity::class.java)
        // Clicking the switch toggles it on. The new privacy value 1 must show both locally and on
        // the server.
        privacy.findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).performClick()
        AppFlow.waitFor("Bob private") { friendManager.getFriend(bob.phone).privacy == 1 }
        assertEquals(1, serverFriend(me, bob.phone).get("privacy").asInt)
    }

    @Test
    fun c9_deletesAFriend() {
        val me = "13711070009"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = befriend(peer("13711071009", "Bob"))
        val detail = friendDetail(main, "Bob")
        detail.findViewById<View>(R.id.delete_friend).performClick()
        // Deleting needs a confirm in a NormalDialog before anything is sent.
        fragment(detail, NormalDialog::class.java).view!!.findViewById<View>(R.id.confirm).performClick()
        // After the delete the friend entry stays but its type becomes 2.
        AppFlow.waitFor("Bob no friend") { friendManager.getFriend(bob.phone).type == 2 }
        // Deleting starts MainActivity again, which started checks among the launched intents.
        started("back to the main screen") { it.component?.className == MainActivity::class.java.name }
        AppFlow.waitFor("Bob's row gone") { friendRow(main, "Bob") == null }
        // The server list of Alice's friends must be empty, not just the local one.
        assertTrue(server.peer(me).call("GET", "qchat/friends/$me", null).getAsJsonArray("data").size() == 0)
    }

    @Test
    fun c10_showsAFriendsNameCard() {
        val main = AppFlow.registerNewAccount("13711070010", "Alice")
        val bob = befriend(peer("13711071010", "Bob"))
        val detail = friendDetail(main, "Bob")
        detail.findViewById<View>(R.id.qr_code).performClick()
        val card = AppFlow.next(detail, FriendNameCardActivity::class.java)
        val qr = card.findViewById<ImageView>(R.id.qrcode)
        // The QR bitmap is set asynchronously, so the drawable is read only once it is a
        // BitmapDrawable.
        AppFlow.waitFor("the QR code") { qr.drawable is BitmapDrawable }
        // The code is decoded back to text, and only its phone query suffix is checked.
        assertTrue(decode((qr.drawable as BitmapDrawable).bitmap).endsWith("?phone=${bob.phone}"))
        Screens.shot(card, "c10-name-card")

        card.findViewById<View>(R.id.send_sms).performClick()
        // The SMS button fires an ACTION_SENDTO intent whose data is an smsto URI addressed to the
        // friend.
        val sms = started("the SMS app") { it.action == Intent.ACTION_SENDTO }
        assertEquals("smsto:${bob.phone}", sms.dataString)
    }

    @Test
    fun c11_syncsFriendsOnLogin() {
        val me = "13711070011"
        val bob = peer("13711071011", "Bob")
        // Alice became Bob's friend on another phone before logging in on this one.
        val alice = peer(me, "Alice")
        alice.answerInvite(bob.invite(me, "我是 Bob"), true)
        alice.close()

        // The app starts logged out, so launching leads to the register screen, where logIn signs
        // in the existing number.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, me)
        val main = AppFlow.next(register, MainActivity::class.java)
        AppFlow.waitFor("Bob's row on the friends tab") { friendRow(main, "Bob") != null }
        // The friend list is pulled on login; Bob arrives with type 0 without any invite on this
        // device.
        assertEquals(0, friendManager.getFriend(bob.phone).type)
    }

    // ---- rules ----

    @Test
    fun rule_anInviteExpiresAfter24Hours() {
        val me = "13711070021"
        val main = AppFlow.registerNewAccount(me, "Alice")
        // One day is 86,400,000 ms.
        val day = 24 * 60 * 60 * 1000L
        // Two invites are written straight into the account database. One is a day and a minute
        // old, the other a day minus a minute, so they fall on either side of the 24-hour line.
        Database.INSTANCE.account!!.insertOrReplace(listOf(
                InviteRecordModel("13711079021", me, "昨天的邀请").apply { createdTime = System.currentTimeMillis() - day - 60_000 },
                InviteRecordModel("13711079022", me, "今天的邀请").apply { createdTime = System.currentTimeMillis() - day + 60_000 }))
        // The records are read back through the friend manager before the history opens, so the
        // screen finds both.
        AppFlow.waitFor("the invites stored") { friendManager.getInviteRecordsFromDatabase(0, true, 20).size == 2 }
        val history = inviteHistory(main)
        AppFlow.waitFor("both invites") { status(history, "昨天的邀请") != null && status(history, "今天的邀请") != null }
        // The expired invite's button shows the expired label and is disabled. The newer one still
        // offers accepting.
        assertEquals("过 期", status(history, "昨天的邀请")!!.text)
        assertFalse(status(history, "昨天的邀请")!!.isEnabled)
        assertEquals("同 意", status(history, "今天的邀请")!!.text)
    }

    @Test
    fun rule_invitesPastTheFriendSeatsGetError1006() {
        val me = "13711070022"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13711071022", "Bob")
        // Alice already has the 50 friends a free account may have.
        val alice = server.peer(me)
        // Fifty invites go to 13711080000 through 13711080049 (the %04d pads the index). Each one
        // is resolved at once with method=1, using the _id from the invite's data.
        for (i in 0 until 50) {
            val invite = alice.call("POST", "qchat/invite", null, "originator=$me", "accepter=1371108%04d".format(i), "content=Hi")
            alice.call("POST", "qchat/invite/resolve", null, "inviteId=" + invite.getAsJsonObject("data").get("_id").asString, "method=1")
        }
        // The invite screen for Bob is opened directly from the main screen instead of through
        // contacts.
        InviteDetailActivity.launch(main, bob.phone)
        val detail = AppFlow.next(main, InviteDetailActivity::class.java)
        detail.findViewById<View>(R.id.invite).performClick()
        val sending = AppFlow.next(detail, InviteSendingActivity::class.java)
        sending.findViewById<View>(R.id.invite).performClick()
        AppFlow.waitFor("the limit told") { ShadowToast.getTextOfLatestToast() == "邀请数量达到上限" }
        // On the limit error the sending screen stays open, and nothing is queued for Bob.
        assertFalse(sending.isFinishing)
        assertEquals(0, server.pendingPackages(bob.phone))
    }

    @Test
    fun rule_privacyModeHidesPrivateFriends() {
        val main = AppFlow.registerNewAccount("13711070023", "Alice")
        val bob = befriend(peer("13711071023", "Bob"))
        var done = false
        // Bob is made private through the manager directly, and the test waits for the callback's
        // success.
        friendManager.updateFriendPrivacy(1, bob.phone) { success, _ -> done = success }
        AppFlow.waitFor("Bob private") { done }
        // Setting up the PIN still leaves private friends visible, until a wrong PIN hides them
        // and the right one shows them again.
        privacyManager.setupPIN("1234")
        AppFlow.waitFor("Bob shown while the PIN is entered") { friendRow(main, "Bob") != null }
        privacyManager.verify("0000")
        AppFlow.waitFor("Bob hidden behind a wrong PIN") { friendRow(main, "Bob") == null }
        privacyManager.verify("1234")
        AppFlow.waitFor("Bob shown again") { friendRow(main, "Bob") != null }
    }

    @Test
    fun rule_aFailedFriendSyncIsRetriedAfter30s() {
        AppFlow.registerNewAccount("15912000001", "Alice")
        val bob = peer("15912000002", "Bob")
        var sent = false
        friendManager.inviteFriend(friendManager.getFriend(bob.phone), "加个好友") { success, _ -> sent = success }
        AppFlow.waitFor("the invite sent") { sent }
        val invite = pkg(bob, 1)

        // Bob's acceptance starts the sync while the server is unreachable. The retry is set up when the
        // friend manager asks for the computation scheduler, here a test clock.
        val clock = TestScheduler()
        var retry = false
        RxJavaPlugins.setComputationSchedulerHandler {
            // The handler runs whenever Rx asks for the computation scheduler. Retry is set if any
            // frame of the current stack belongs to FriendManager or one of its nested or lambda
            // classes (hence startsWith), and it stays true once set.
            retry = retry || Throwable().stackTrace.any { it.className.startsWith(FriendManager::class.java.name) }
            clock
        }
        // The server address points at port 1 on the local host, so the sync triggered by Bob's
        // answer fails.
        System.setProperty(QChatServer.SERVER_PROPERTY, "https://127.0.0.1:1")
        try {
            bob.answerInvite(invite, true)
            AppFlow.waitFor("the failed sync's retry") { retry }
            // The real address is restored before the clock moves, so the retried sync reaches the
            // server.
            System.setProperty(QChatServer.SERVER_PROPERTY, server.httpsBaseUrl())
            // Moving the test clock 30 seconds runs the delayed retry.
            clock.advanceTimeBy(30, TimeUnit.SECONDS)
            AppFlow.waitFor("Bob among the friends") { friendManager.allFriends.any { it.id == bob.phone && it.type == 0 } }
        } finally {
            // The finally block restores both the address and the scheduler handler even when a
            // wait fails, so later tests run on the normal server and schedulers.
            System.setProperty(QChatServer.SERVER_PROPERTY, server.httpsBaseUrl())
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    // ---- setup ----

    /** Opens the friends tab's title popup and taps one of its items. */
    private fun <T : Activity> popupItem(main: MainActivity, item: Int, cls: Class<T>): T {
        main.findViewById<View>(R.id.btn_right).performClick()
        // The popup is found as the application's latest popup window, so the title button must be
        // clicked just before.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        return AppFlow.next(main, cls)
    }

    /** Me tab -> invite history. */
    private fun inviteHistory(main: MainActivity): InviteHistoryActivity {
        main.findViewById<View>(R.id.tab_account).performClick()
        // The tab switch is left to settle for one step before the account fragment is looked up
        // by its tag.
        Screens.idle(1)
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(R.id.invite_history).performClick()
        return AppFlow.next(main, InviteHistoryActivity::class.java)
    }

    private fun friendDetail(main: MainActivity, name: String): FriendDetailActivity {
        // The row may appear after the friendship exists, so friendDetail waits before tapping the
        // avatar.
        AppFlow.waitFor("$name's row on the friends tab") { friendRow(main, name) != null }
        friendRow(main, name)!!.findViewById<View>(R.id.avatar).performClick()
        return AppFlow.next(main, FriendDetailActivity::class.java)
    }

    private fun friendRow(main: MainActivity, name: String): View? {
        val list = main.findViewById<RecyclerView>(R.id.friend_list)
        // Only bound children of the RecyclerView are searched. The result is null when no row
        // shows the name, which c9 and the privacy rule rely on.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.name) == name }
    }

    /** The status button of the invite-history row that shows [content]. */
    private fun status(history: Activity, content: String): TextView? {
        // A row is any view whose direct parent is a RecyclerView and which contains a content
        // TextView with exactly this text. The status view is looked up inside that row, and the
        // result is null while no such row exists.
        val row = find(history.window.decorView) { v -> v.parent is RecyclerView && find(v) { it is TextView && it.id == R.id.content && it.text == content } != null }
        return row?.findViewById(R.id.status)
    }

    private fun serverFriend(owner: String, friend: String): JsonObject {
        // first throws when the friend is not on the owner's server list.
        return server.peer(owner).call("GET", "qchat/friends/$owner", null).getAsJsonArray("data")
                .map { it.asJsonObject }.first { it.get("friend").asString == friend }
    }

    /** The device's contacts: a name and a number per row, as the contacts provider serves them. */
    private fun contacts(vararg people: Pair<String, String>) {
        // The READ_CONTACTS permission is granted first, so the app can query the provider
        // registered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        serve(ContactsContract.AUTHORITY) {
            people.map { (name, number) ->
                mapOf(ContactsContract.Contacts.DISPLAY_NAME to name, ContactsContract.CommonDataKinds.Phone.NUMBER to number,
                        "phonebook_label" to name.substring(0, 1).uppercase())
            }
        }
    }

    /** The device's album holding one photo. */
    private fun album(photo: File) {
        // Only the external images URI returns the photo; any other URI gets an empty cursor.
        serve(MediaStore.AUTHORITY) { uri ->
            if (uri != Media.EXTERNAL_CONTENT_URI) emptyList()
            else listOf(mapOf(Media._ID to 1L, Media.DATA to photo.path, Media.DISPLAY_NAME to photo.name, Media.SIZE to photo.length(),
                    Media.DATE_TAKEN to 1L, Media.BUCKET_ID to "1", Media.BUCKET_DISPLAY_NAME to "Camera", Media.WIDTH to 400, Media.HEIGHT to 400))
        }
    }

    /** A provider that answers every query with [rows] (absent columns are null). */
    private fun serve(authority: String, rows: (Uri) -> List<Map<String, Any?>>) {
        ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
                val found = rows(uri)
                // Columns come from the projection, or else from the first row's keys, or else a
                // lone _id when there are no rows.
                val columns = projection ?: found.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
                // Each row is laid out in column order, with missing keys as null. For example, a
                // projection of DISPLAY_NAME and NUMBER yields Bob's name and number and drops
                // phonebook_label.
                return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row[it] }) } }
            }
            // Only query is served; the other operations return null or zero rows.
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
    }

    private fun decode(bitmap: Bitmap): String {
        // A 400 by 400 code needs 160,000 ARGB ints.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing throws when no QR code is found, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    private fun png(bitmap: Bitmap): File {
        // The file goes in the app's cache directory, where the album provider's DATA path can
        // point at it. PNG is lossless, so the quality 100 has no effect.
        return File.createTempFile("card", ".png", RuntimeEnvironment.getApplication().cacheDir).also { file ->
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}


/*
 * Robolectric tests that drive the app's account flows from the launcher, check both what the
 * screens show and what the stub server recorded, and pin down the rules those flows rely on. Each
 * test builds the next screen with AppFlow.next and advances the main looper through
 * AppFlow.waitFor, because HTTP answers and socket events reach the app from background threads.
 * Any server-side state a test needs, such as accounts, friendships, backups or logins from
 * another device, is set up through server.peer calls before the app logs in. The private helpers
 * at the end build on each other: meTab opens the Me tab, details and accountTile start from it,
 * and started and confirm wait for a screen or dialog the app opens.
 */
package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.account.AccountFragment2
import com.velrito.qchat.account.FeedBackImageSelector
import com.velrito.qchat.account.activity.AboutUsActivity
import com.velrito.qchat.account.activity.AccountDetailsActivity
import com.velrito.qchat.account.activity.AccountQRCodeActivity
import com.velrito.qchat.account.activity.EditAccountInfoActivity
import com.velrito.qchat.account.activity.FeedbackActivity
import com.velrito.qchat.account.activity.HelpActivity
import com.velrito.qchat.account.activity.SelectCityAddressActivity
import com.velrito.qchat.account.activity.SelectCityOrProvinceAddressActivity
import com.velrito.qchat.account.activity.SelectCountyAddressActivity
import com.velrito.qchat.account.activity.UpdateAvatarActivity
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.manager.account.DeviceManager
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.relatedManager
import com.velrito.qchat.manager.account.unreadCenter
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.photo.SingleSelectMediaActivity
import com.velrito.qchat.photo.SingleSelectPhotoFragment
import com.velrito.qchat.register.ProfileActivity
import com.velrito.qchat.register.ProfileCropActivity
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.stubserver.QChatServer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Account jobs A1-A13 from the launcher against the replacement server, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountJobsTest : JobsTestBase() {

    @Test
    fun a1_launchResumesStoredAccountAndConnects() {
        // registerNewAccount goes through registration and returns only after the socket has
        // opened.
        AppFlow.registerNewAccount("13500000101", "Ann")
        AppFlow.waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
        // The next start finds the stored account and skips registration.
        val main = AppFlow.next(AppFlow.launch(), MainActivity::class.java)
        // The account read here is the stored one, resumed by the second launch instead of being
        // registered again.
        assertEquals("13500000101", accountManager.currentAccount!!.phone)
        // FriendFragment is the page shown first; the next test checks the same default through
        // the tab colors.
        assertTrue(main.supportFragmentManager.findFragmentByTag("FriendFragment")!!.isVisible)
    }

    @Test
    fun a1_aPageShownFromATabMarksThatTabAlone() {
        val main = AppFlow.registerNewAccount("13500000102", "Abe")
        // tabs and pages are parallel lists, so a single index passed to assertShown names both a
        // tab view and the fragment tag it should show.
        val tabs = listOf(R.id.tab_friend, R.id.tab_circle, R.id.tab_voiceimg, R.id.tab_account)
        val pages = listOf("FriendFragment", "CircleFragment", "VoiceimgFragment", "AccountFragment2")
        fun assertShown(page: Int) {
            // The check runs after Screens.idle(1), so the fragment switch that the click started
            // has been processed first.
            Screens.idle(1)
            assertTrue(main.supportFragmentManager.findFragmentByTag(pages[page])!!.isVisible)
            // Builds the expected color for every tab: for page 2 the list is secondary,
            // secondary, primary, secondary, and the whole list is compared, so a second
            // highlighted tab also fails.
            val colors = tabs.indices.map { main.getColor(if (it == page) R.color.text_primary else R.color.text_secondary) }
            assertEquals(colors, tabs.map { main.findViewById<TextView>(it).currentTextColor })
        }
        assertShown(0)
        // Visits pages 1, 2 and 3 and then returns to 0, so each tab is checked both taking the
        // highlight and giving it up.
        for (page in listOf(1, 2, 3, 0)) {
            main.findViewById<View>(tabs[page]).performClick()
            assertShown(page)
        }
        // A caller names the tab, as VoiceimgPublishActivity does after a post.
        controller(main).newIntent(Intent(main, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_FRAGMENT, "VoiceimgFragment"))
        // VoiceimgFragment is index 2 in pages, so the tag in the new intent has to select the
        // third tab.
        assertShown(2)
    }

    @Test
    fun a1_withoutPermissionsTheSplashExplainsAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        // Only READ_PHONE_STATE is denied; launch() is not used here because it would grant that
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() carries the splash screen to resumed, so its alert already exists when the test
        // looks for it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // The alert text must match this explanation exactly.
        assertEquals("奇聊需要获取存储和电话权限，便于程序的正常使用。", shadowOf(alert).message.toString())
        // The app asks the system for them, and goes nowhere else.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        // nextStartedActivity removes each intent it returns, so null here means the permission
        // request was the only activity started.
        assertNull(shadowOf(app).nextStartedActivity)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        // Confirming the alert finishes the splash screen instead of going on to another screen.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun a2_logInWithPhoneAndSmsCode() {
        // The account is registered on the server before launch, so the login below finds it.
        server.peer("13500000201").register("Bea")
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, "13500000201")
        // Login code 1: a known account goes straight to the main screen with its server data.
        AppFlow.next(register, MainActivity::class.java)
        assertEquals("Bea", accountManager.currentAccount!!.name)
        // The code shown in the toast must be the one the stub server recorded for the latest SMS
        // request.
        assertEquals(ShadowToast.getTextOfLatestToast(), server.smsRequests().last().get("code").asString)
    }

    @Test
    fun a3_firstTimeProfileWithDefaultAvatar() {
        // Nothing is registered for this phone first, so the login goes on to ProfileActivity,
        // which is login code 0 in the rules test.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, "13500000301")
        val profile = AppFlow.next(register, ProfileActivity::class.java)
        val list = profile.findViewById<RecyclerView>(R.id.picture_list)
        // More than one child is needed before index 1 can be clicked.
        AppFlow.waitFor("the default avatars") { list.childCount > 1 }
        list.getChildAt(1).performClick()
        // A name of 20 characters, the most AccountManager.register takes, is registered whole.
        profile.findViewById<EditText>(R.id.et_user_name).setText("Zoë Saldaña-Pérez 12")
        profile.findViewById<TextView>(R.id.btn_ok).performClick()
        AppFlow.next(profile, MainActivity::class.java)
        assertEquals("Zoë Saldaña-Pérez 12", accountManager.currentAccount!!.name)
        // A chosen default avatar is stored on the account as an http URL.
        assertTrue(accountManager.currentAccount!!.avatar.startsWith("http"))
    }

    @Test
    fun a3_firstTimeProfileWithACroppedAlbumPhoto() {
        album(photo("a3.png", Color.YELLOW))
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, "15910000003")
        val profile = AppFlow.next(register, ProfileActivity::class.java)
        profile.findViewById<View>(R.id.btn_camera).performClick()
        val picker = AppFlow.next(profile, SingleSelectMediaActivity::class.java)
        val grid = fragment(picker, SingleSelectPhotoFragment::class.java).view!!.findViewById<RecyclerView>(R.id.photo_list)
        AppFlow.waitFor("the album") { grid.childCount == 2 }
        grid.getChildAt(0).performClick()
        // next is given the profile screen, not the picker, and falls back to the application's
        // started activities, so the crop screen is found no matter which activity started it.
        val crop = AppFlow.next(profile, ProfileCropActivity::class.java)
        crop.findViewById<View>(R.id.btn_crop).performClick()
        // The crop screen's result intent carries the path of the cropped file that the final
        // assertion reads.
        val cropped = shadowOf(crop).resultIntent
        // The result is passed to ProfileActivity by hand, as onActivityResult would receive it,
        // because each activity here is built on its own.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, cropped)
        profile.findViewById<EditText>(R.id.et_user_name).setText("Dai")
        Screens.idle(1)
        Screens.shot(profile, "a3-cropped-avatar")
        profile.findViewById<TextView>(R.id.btn_ok).performClick()
        // (The picker's camera page asked for the camera meanwhile.)
        started(MainActivity::class.java)
        // The account's avatar on the server is the crop itself.
        assertArrayEquals(File(cropped.getStringExtra("path")).readBytes(), server.file(accountManager.currentAccount!!.avatar))
    }

    @Test
    fun a4_logOut() {
        val details = details(AppFlow.registerNewAccount("13500000401", "Dan"))
        details.findViewById<View>(R.id.btn_logout).performClick()
        // Logout finishes asynchronously, so the test waits for currentAccount to clear before
        // checking hasAccount.
        AppFlow.waitFor("the account released") { accountManager.currentAccount == null }
        assertFalse(accountManager.hasAccount)
        started(RegisterActivity::class.java)
    }

    @Test
    fun a5_forcedOfflineWhenAnotherDeviceLogsIn() {
        AppFlow.registerNewAccount("13500000501", "Eve")
        AppFlow.waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
        // A second peer logs in on the same phone, so the server now considers this device
        // replaced.
        server.peer("13500000501").login()
        // The next (re)connect asks the device check first, which now answers login:false.
        EventBus.getDefault().post(Event("event_network_changed"))
        AppFlow.waitFor("the offline alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The forced-offline alert comes together with the account being released and the register
        // screen being started.
        assertNull(accountManager.currentAccount)
        started(RegisterActivity::class.java)
    }

    @Test
    fun a6_switchToRelatedAccount() {
        server.peer("13500000601").register("Fay")
        // Registered with Fay as master, as the ADD_ACCOUNT tile registers a second account.
        val gus = server.peer("13500000602")
        // The upload only provides an id for profilePictureId; master links the new account to the
        // first one.
        val body = JsonObject().apply { addProperty("name", "Gus"); addProperty("profilePictureId", gus.upload("a.png", ByteArray(8))); addProperty("master", "13500000601") }
        gus.call("POST", "qchat/account-profile/13500000602", body)
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, "13500000602")
        val me = meTab(AppFlow.next(register, MainActivity::class.java))
        // The login's crossAccount lists the master first; never logged in here, it shows its phone.
        val fay = accountTile(me, 0)
        assertEquals("13500000601", fay.findViewById<TextView>(R.id.name).text.toString())
        // Tapping the master's tile switches the current account, and its name is then filled in
        // from the server.
        fay.performClick()
        AppFlow.waitFor("the switch") { accountManager.currentAccount?.phone == "13500000601" }
        assertEquals("Fay", accountManager.currentAccount!!.name)
    }

    @Test
    fun a7_addLinkedAccount() {
        val me = meTab(AppFlow.registerNewAccount("13500000701", "Hal"))
        // Position 1 is the tile that adds a second account, and it opens RegisterActivity.
        accountTile(me, 1).performClick()
        val register = AppFlow.next(me.activity!!, RegisterActivity::class.java)
        ShadowToast.reset() // AppFlow.logIn takes the latest 4-digit toast as the code
        AppFlow.logIn(register, "13500000702")
        val profile = AppFlow.next(register, ProfileActivity::class.java)
        profile.findViewById<EditText>(R.id.et_user_name).setText("Ivy")
        profile.findViewById<TextView>(R.id.btn_ok).performClick()
        val main = AppFlow.next(profile, MainActivity::class.java)
        // Both phones are related after the second registration, listed in the order they were
        // added.
        assertEquals(listOf("13500000701", "13500000702"), relatedManager.getAllAccounts())
        // Hal has logged in on this device, so his tile keeps his name after the switch.
        val me2 = meTab(main)
        // The tile is waited on because its name is filled in asynchronously after the main screen
        // is built.
        AppFlow.waitFor("Hal's name on his tile") { accountTile(me2, 0).findViewById<TextView>(R.id.name).text == "Hal" }
        // The server's login answer for the first account lists the new one as its first slave, so
        // the link is also recorded on the server.
        val cross = server.peer("13500000701").login().getAsJsonObject("crossAccount")
        assertEquals("13500000702", cross.getAsJsonArray("slaves")[0].asString)
    }

    @Test
    fun a8_editAvatarTellsFriends() {
        // Returns the connected peer, which receives the notice checked at the end.
        val friend = befriendBeforeLogin("13500000801", "Jon", "13500000802")
        val details = details(logIn("13500000801"))
        val before = accountManager.currentAccount!!.avatar
        details.findViewById<View>(R.id.update_avatar).performClick()
        val crop = AppFlow.next(details, ProfileCropActivity::class.java)
        crop.findViewById<View>(R.id.default_avatar).performClick()
        val update = AppFlow.next(crop, UpdateAvatarActivity::class.java)
        val list = update.findViewById<RecyclerView>(R.id.picture_list)
        // More than two children are needed before index 2 can be clicked.
        AppFlow.waitFor("the default avatars") { list.childCount > 2 }
        list.getChildAt(2).performClick()
        update.findViewById<View>(R.id.btn_ok).performClick()
        // The change goes ahead only after the NormalDialog confirmation.
        confirm(update)
        AppFlow.waitFor("the new avatar") { accountManager.currentAccount!!.avatar != before }
        // Every friend is told to refresh my profile (intent 4, type 11).
        val notice = friend.await(4, 10_000)!!.getAsJsonObject("package")
        assertEquals(11, notice.get("type").asInt)
    }

    @Test
    fun a9_editNameSignEmailAndAddress() {
        val details = details(AppFlow.registerNewAccount("13500000901", "Kim"))
        details.findViewById<View>(R.id.edit_account).performClick()
        val edit = AppFlow.next(details, EditAccountInfoActivity::class.java)
        edit.findViewById<EditText>(R.id.edit_name).setText("Kit")
        edit.findViewById<EditText>(R.id.edit_signature).setText("你好")
        edit.findViewById<EditText>(R.id.edit_email).setText("kim@example.com")
        edit.findViewById<View>(R.id.address).performClick()
        val province = AppFlow.next(edit, SelectCityOrProvinceAddressActivity::class.java)
        // Each address level takes its first entry, and choosing it opens the next level.
        pick(province, 0)
        val city = AppFlow.next(province, SelectCityAddressActivity::class.java)
        pick(city, 0)
        val county = AppFlow.next(city, SelectCountyAddressActivity::class.java)
        pick(county, 0)
        val address = edit.findViewById<TextView>(R.id.address).text.toString()
        // Once a county is picked, the province and city screens are finishing and the chosen
        // address fills the field.
        assertTrue(address.isNotEmpty() && province.isFinishing && city.isFinishing)
        edit.findViewById<View>(R.id.update_info_btn).performClick()
        // The edit screen finishes only once the save has gone through.
        AppFlow.waitFor("the edit saved") { edit.isFinishing }
        // Reads the profile back from the server, so the check covers what was actually stored.
        val detail = server.peer("13500000901").call("GET", "qchat/mine/13500000901", null).getAsJsonObject("data").getAsJsonObject("personalInfo")
        assertEquals(listOf("你好", "kim@example.com", address), listOf("sign", "email", "address").map { detail.get(it).asString })
        // The new name is checked on the local account, while the other fields are checked on the
        // server.
        assertEquals("Kit", accountManager.currentAccount!!.name)
    }

    @Test
    fun a10_showMyQrCard() {
        val details = details(AppFlow.registerNewAccount("13500001001", "Lee"))
        details.findViewById<View>(R.id.qr_code).performClick()
        val card = AppFlow.next(details, AccountQRCodeActivity::class.java)
        // The QR code is drawn asynchronously, so the test waits for the image to have a drawable.
        AppFlow.waitFor("the QR code") { card.findViewById<ImageView>(R.id.qrcode).drawable != null }
        Screens.shot(card, "account-a10-qrcode")
    }

    @Test
    fun a11_sendFeedback() {
        album(photo("shot.png", Color.RED))
        val me = meTab(AppFlow.registerNewAccount("13500001101", "Mia"))
        me.view!!.findViewById<View>(R.id.feedback).performClick()
        val feedback = AppFlow.next(me.activity!!, FeedbackActivity::class.java)
        feedback.findViewById<EditText>(R.id.edit_feedback).setText("很好用")
        // The add tile opens FeedBackImageSelector over the album.
        val strip = feedback.findViewById<RecyclerView>(R.id.error_images)
        // Before any photo is picked, the add tile is the strip's only child.
        AppFlow.waitFor("the add tile") { strip.childCount == 1 }
        strip.getChildAt(0).findViewById<View>(R.id.iv).performClick()
        // The selector is a fragment inside the feedback activity, and it can be used only once
        // its view exists.
        AppFlow.waitFor("the selector") { feedback.supportFragmentManager.fragments.any { it is FeedBackImageSelector && it.view != null } }
        val selector = feedback.supportFragmentManager.fragments.first { it is FeedBackImageSelector }.view!!
        val photos = selector.findViewById<RecyclerView>(R.id.photo_list)
        AppFlow.waitFor("the album") { photos.childCount >= 1 }
        photos.getChildAt(0).findViewById<View>(R.id.check).performClick()
        // After one photo is checked, btn_right confirms the selection.
        selector.findViewById<View>(R.id.btn_right).performClick()
        // The strip grows to two children once the picked screenshot has been added.
        AppFlow.waitFor("the screenshot picked") { strip.childCount == 2 }
        feedback.findViewById<View>(R.id.send).performClick()
        AppFlow.waitFor("the feedback sent") { feedback.isFinishing }
        assertEquals("很好用", server.feedback().last().get("content").asString)
        // Exactly one image is attached to the feedback the server received.
        assertEquals(1, server.feedback().last().getAsJsonArray("images").size())
    }

    @Test
    fun a12_mePageShowsCountersProfileAndInviteBadge() {
        server.peer("13500001201").register("Ned")
        val collections = JsonArray().apply { add(JsonObject().apply { addProperty("type", 0); addProperty("targetId", "t1") }) }
        // Backs up one collection entry before login, so the Me page should show a count of 1.
        server.peer("13500001201").call("POST", "qchat/backup-transaction/13500001201", JsonObject().apply { add("collections", collections) })
        val me = meTab(logIn("13500001201"))
        val view = me.view!!
        assertEquals("Ned", view.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("1", view.findViewById<TextView>(R.id.collection_count).text.toString())
        // An account without a signature shows the placeholder text in this field.
        AppFlow.waitFor("the sign placeholder") { view.findViewById<TextView>(R.id.phone).text.toString() == "暂无签名" }
        peer("13500001202", "Oli").invite("13500001201", "hi")
        // The unread counter is updated before the badge becomes visible, so the test waits for
        // each in turn.
        AppFlow.waitFor("the invite counted") { unreadCenter.getInvite(0) == 1 }
        AppFlow.waitFor("the invite badge") { view.findViewById<View>(R.id.invite_history_dot).visibility == View.VISIBLE }
    }

    @Test
    fun a13_aboutHelpAndRate() {
        val me = meTab(AppFlow.registerNewAccount("13500001301", "Pat"))
        val main = me.activity!!
        me.view!!.findViewById<View>(R.id.about_us).performClick()
        AppFlow.next(main, AboutUsActivity::class.java)
        me.view!!.findViewById<View>(R.id.help).performClick()
        AppFlow.next(main, HelpActivity::class.java)
        me.view!!.findViewById<View>(R.id.evaluate_us).performClick()
        // The rate entry starts a store URI for the app's own package instead of one of its own
        // screens.
        assertEquals("market://details?id=com.velrito.qchat", shadowOf(main).nextStartedActivity.dataString)
    }

    // ---- rules ----

    @Test
    fun rules_phoneAndCodeAreCheckedOnTheDevice() {
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        Screens.idle()
        // This number fails the app's own format check, so a toast appears and no SMS request
        // reaches the server.
        register.findViewById<EditText>(R.id.edit_number).setText("123 4567 8901")
        register.findViewById<TextView>(R.id.btn_send).performClick()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        assertTrue(server.smsRequests().isEmpty())
        // The spaced format matches the way AppFlow.logIn types numbers.
        register.findViewById<EditText>(R.id.edit_number).setText("135 0000 1401")
        register.findViewById<TextView>(R.id.btn_send).performClick()
        AppFlow.waitFor("the SMS code") { ShadowToast.getTextOfLatestToast()?.matches(Regex("\\d{4}")) == true }
        val code = ShadowToast.getTextOfLatestToast()
        // Picks a 4-digit code that cannot match the real one: 1111 when the real code is 0000,
        // and 0000 otherwise.
        register.findViewById<EditText>(R.id.edit_code).setText(if (code == "0000") "1111" else "0000")
        register.findViewById<TextView>(R.id.btn_send).performClick()
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        Screens.idle(1)
        // A wrong code leaves the user on the register screen, with no activity started.
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun rules_loginAnswersOneForAnAccountZeroForNoneAndMinusOneUnreached() {
        server.peer("13500001501").register("Quin")
        val codes = mutableListOf<Int>()
        fun login(phone: String) {
            // Calls the login directly and records only the result code passed to the callback.
            accountManager.login(phone) { code, _ -> codes.add(code) }
            // Each removeAt(0) below empties the list again, so this size check waits for the next
            // answer only.
            AppFlow.waitFor("the login of $phone") { codes.size == 1 }
        }
        login("13500001501")
        assertEquals(1, codes.removeAt(0))
        // Code 0 (RegisterActivity opens ProfileActivity): no account in the answer; the one logged in stays.
        login("13500001502")
        assertEquals(0, codes.removeAt(0))
        assertEquals("13500001501", accountManager.currentAccount!!.phone)
        // With the server closed the login cannot reach it, and the callback receives -1.
        server.close()
        login("13500001501")
        assertEquals(-1, codes.removeAt(0))
        // A new server is started and stored in server because the old one is closed.
        server = QChatServer.start()
    }

    @Test
    fun rules_deviceCheckAnswersTrueNoneOrFalse() {
        AppFlow.registerNewAccount("13500001601", "Ray")
        // The device id is the one the app registered for this phone; the second peer logs in with
        // it below.
        val device = DeviceManager.deviceId("13500001601")
        // Right after registration the device check answers true.
        assertTrue(deviceCheck("13500001601"))
        // No data (the device logged out on the server): no socket, but the account stays.
        server.peer("13500001601").call("PUT", "qchat/account-device-information/device/logout/$device", null)
        assertFalse(deviceCheck("13500001601"))
        assertNotNull(accountManager.currentAccount)
        // login:false (a newer device holds the account): the account is released.
        val other = server.peer("13500001601")
        other.call("POST", "qchat/login/13500001601", JsonObject().apply { add("deviceInfo", JsonObject().apply { addProperty("deviceId", device) }) })
        other.login()
        assertFalse(deviceCheck("13500001601"))
        // The release happens asynchronously after the false answer, so the test waits for it.
        AppFlow.waitFor("the account released") { accountManager.currentAccount == null }
    }

    // ---- setup ----

    /** [me] and a connected peer are friends on the server before the app logs in as [me]. */
    private fun befriendBeforeLogin(me: String, name: String, other: String): Peer {
        server.peer(me).register(name)
        val friend = peer(other, "Zed")
        // The peer sends an invite to the account, and its _id is used to resolve it below.
        val invite = friend.call("POST", "qchat/invite", null, "originator=$other", "accepter=$me", "content=hi").getAsJsonObject("data")
        // The invite is resolved on the server before the app ever logs in as that account.
        friend.call("POST", "qchat/invite/resolve", null, "inviteId=${invite.get("_id").asString}", "method=1")
        return friend
    }

    /** From the launcher: logs in an account the server already holds. */
    private fun logIn(phone: String): MainActivity {
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, phone)
        return AppFlow.next(register, MainActivity::class.java)
    }

    /** DeviceManager.authDevice blocks its caller until the answer is back on the main looper. */
    private fun deviceCheck(phone: String): Boolean {
        // authDevice blocks until its answer arrives on the main looper, so it runs on a new
        // thread while this thread keeps the looper moving through waitFor.
        var answer: Boolean? = null
        Thread { answer = DeviceManager(phone).authDevice() }.start()
        AppFlow.waitFor("the device check") { answer != null }
        return answer!!
    }

    private fun meTab(main: MainActivity): AccountFragment2 {
        // Selects the Me tab and lets the fragment switch run before it is looked up by tag.
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle(1)
        return main.supportFragmentManager.findFragmentByTag("AccountFragment2") as AccountFragment2
    }

    /** Me tab -> profile block -> AccountDetailsActivity. */
    private fun details(main: MainActivity): AccountDetailsActivity {
        // profile_block is part of the Me tab's view, which meTab has just shown.
        meTab(main).view!!.findViewById<View>(R.id.profile_block).performClick()
        return AppFlow.next(main, AccountDetailsActivity::class.java)
    }

    private fun accountTile(me: AccountFragment2, position: Int): View {
        val list = me.view!!.findViewById<RecyclerView>(R.id.list)
        // The account list fills asynchronously, so the test waits until the requested position
        // exists.
        AppFlow.waitFor("account tile $position") { list.childCount > position }
        return list.getChildAt(position)
    }

    /** Waits for a start of [cls] by anyone (the application starts RegisterActivity on logout). */
    private fun started(cls: Class<*>) {
        // Compares the started component's class name with cls, whichever activity or the
        // application started it.
        started("${cls.simpleName} started") { it.component?.className == cls.name }
    }

    private fun pick(screen: FragmentActivity, position: Int) {
        val list = screen.findViewById<RecyclerView>(R.id.list)
        // Each address list loads asynchronously, so the test waits until the row at the given
        // position exists.
        AppFlow.waitFor("the address list") { list.childCount > position }
        list.getChildAt(position).performClick()
    }

    private fun confirm(activity: FragmentActivity) {
        // The dialog can be used only once its fragment has a view; the first NormalDialog found
        // is the one confirmed.
        AppFlow.waitFor("the confirm dialog") { activity.supportFragmentManager.fragments.any { it is NormalDialog && it.view != null } }
        val dialog = activity.supportFragmentManager.fragments.first { it is NormalDialog } as NormalDialog
        dialog.view!!.findViewById<View>(R.id.confirm).performClick()
    }
}

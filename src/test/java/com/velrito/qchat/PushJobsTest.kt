/*
 * Runs the app under Robolectric against the test server and checks its push and background jobs:
 * vendor push registration and token upload, vendor broadcasts reaching the push interface, the
 * notification channel and notifications, socket reactions to network loss and to leaving the
 * foreground, the offline request queue, and popups over whichever screen is in front.
 * NetworkWatcher.INSTANCE, QchatPushAgent.INSTANCE and socketProvider are singletons that carry
 * over from one test to the next, which is why networkBack runs after each test. Tests stand in
 * for the system through deliver, away, back and direct watcher calls, then poll with
 * AppFlow.waitFor until the app has reacted.
 */
package com.velrito.qchat

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.JsonObject
import com.huawei.hms.support.api.push.PushReceiver
import com.tencent.android.tpush.XGPushBaseReceiver
import com.velrito.push.PushInterface
import com.velrito.push.QchatPushAgent
import com.velrito.qchat.account.activity.SettingActivity
import com.velrito.qchat.account.dialog.InviteNormalDialog
import com.velrito.qchat.account.dialog.TitleDialog
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.getAllRequests
import com.velrito.qchat.manager.account.DeviceManager
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.network.NetworkDisplayStatus
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSClient
import com.velrito.qchat.network.websocket.core.WSRequestProvider
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemProperties
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID

/** Push and the app's background work (jobs M1-M7): vendor push, receivers, connectivity, foreground, offline queue, popups. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PushJobsTest : JobsTestBase() {

    /**
     * Runs after every test. It calls onAvailable only when the watcher still reports no network,
     * so a test that ended online gets no extra availability event.
     */
    @After
    fun networkBack() {
        // NetworkWatcher outlives the test: a test that stopped offline gives the network back.
        if (!NetworkWatcher.INSTANCE.networkStatus) NetworkWatcher.INSTANCE.onAvailable(null)
    }

    @Test
    fun m1_uploadsTheVendorPushToken() {
        // Each test registers its own distinct phone number, so accounts and peers from one test
        // do not meet those of another on the shared server.
        val me = "15905000001"
        AppFlow.registerNewAccount(me, "Alice")
        // A plain Android ROM registers with Xinge; the token it made is uploaded for the account.
        assertEquals("android", QchatPushAgent.INSTANCE.romTypeString)
        // A wait that passes only on equality could also pass if both tokens were empty, so the
        // next line checks separately that a real token exists.
        AppFlow.waitFor("the token on the server") { serverToken(me) == QchatPushAgent.INSTANCE.pushToken }
        assertTrue(QchatPushAgent.INSTANCE.pushToken.isNotEmpty())
    }

    @Test
    fun m2_pushReceiversHandPayloadsToTheApp() {
        AppFlow.registerNewAccount("15905000002", "Alice")
        // Reads the agent's private pushInterface field through reflection to get the app's own
        // PushInterfaceImpl, which the wrapper below forwards to.
        val impl = QchatPushAgent::class.java.getDeclaredField("pushInterface").apply { isAccessible = true }
                .get(QchatPushAgent.INSTANCE) as PushInterfaceImpl
        // MainActivity's handler, watched: each payload a vendor delivers reaches it.
        val got = ArrayList<String>()
        // The wrapper delegates every member to impl through "by impl". Only the five content
        // callbacks are overridden: each records a vendor tag with the payload, then forwards, so
        // the app still handles the message as usual.
        QchatPushAgent.INSTANCE.setPushInterface(object : PushInterface by impl {
            override fun onXiaomiContent(json: String) { got += "xiaomi $json"; impl.onXiaomiContent(json) }
            override fun onHuaweiContent(json: String) { got += "huawei $json"; impl.onHuaweiContent(json) }
            override fun onVivoContent(json: String) { got += "vivo $json"; impl.onVivoContent(json) }
            override fun onXingeContent(json: String) { got += "xinge $json"; impl.onXingeContent(json) }
            override fun onOppoContent(json: Bundle) { got += "oppo $json"; impl.onOppoContent(json) }
        })
        // All four vendors get the same payload. The Huawei extra carries it as bytes, but the
        // callback must still receive the same JSON text.
        val payload = """{"title":"Bob","description":"在吗"}"""
        deliver(PushMessageReceiver.ACTION_RECEIVE_MESSAGE) { putExtra(PushMessageReceiver.EXTRA_MESSAGE, payload) }
        deliver(PushReceiver.ACTION_RECEIVE) { putExtra(PushReceiver.EXTRA_MSG_DATA, payload.toByteArray()) }
        deliver(OpenClientPushMessageReceiver.ACTION_RECEIVE) { putExtra(OpenClientPushMessageReceiver.EXTRA_CONTENT, payload) }
        deliver(XGPushBaseReceiver.ACTION_FEEDBACK) { putExtra(XGPushBaseReceiver.EXTRA_CONTENT, payload) }
        // Oppo gets no broadcast here, so the test expects four entries. The list order must match
        // the delivery order: xiaomi, huawei, vivo, xinge.
        AppFlow.waitFor("the four payloads") { got.size == 4 }
        assertEquals(listOf("xiaomi", "huawei", "vivo", "xinge").map { "$it $payload" }, got)
    }

    @Test
    fun m2_showsAPassThroughPayload() {
        val app = RuntimeEnvironment.getApplication()
        AppFlow.registerNewAccount("15905000008", "Alice")
        // The Robolectric shadow exposes allNotifications, the list of everything the app has
        // posted so far.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        deliver(PushMessageReceiver.ACTION_RECEIVE_MESSAGE) { putExtra(PushMessageReceiver.EXTRA_MESSAGE, """{"title":"Faye","description":"晚上见"}""") }
        AppFlow.waitFor("the notification") { manager.allNotifications.isNotEmpty() }
        // single() also fails if the pass-through payload produced more than one notification.
        val notification = manager.allNotifications.single()
        // Posted on the channel whose id is the package name, the same channel that m3 checks the
        // app creates.
        assertEquals(app.packageName, notification.channelId)
        assertEquals("Faye", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("晚上见", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun m3_createsTheNotificationChannel() {
        val app = RuntimeEnvironment.getApplication()
        // Only launches the app without registering, so the channel must be created at startup,
        // before any account exists.
        AppFlow.launch()
        val manager = app.getSystemService(NotificationManager::class.java)
        AppFlow.waitFor("the channel") { manager.getNotificationChannel(app.packageName) != null }
        val channel = manager.getNotificationChannel(app.packageName)
        assertEquals("奇聊", channel.name)
        assertEquals("奇聊推送通知", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
    }

    @Test
    fun m4_followsTheNetwork() {
        AppFlow.registerNewAccount("15905000004", "Alice")
        val watcher = NetworkWatcher.INSTANCE
        AppFlow.waitFor("the socket open") { socketProvider.status == WSState.OPEN }
        assertEquals(NetworkDisplayStatus.CONNECTED, watcher.displayStatus)
        // The system calls the callback the app registered (the watcher) as the network goes and comes.
        watcher.onLost(null)
        AppFlow.waitFor("the socket closed") { socketProvider.status == WSState.CLOSED }
        // While offline the display status carries this user-facing description, not CONNECTED.
        assertEquals("网络连接失败，请检查您的网络设置", watcher.displayStatus.description)
        watcher.onAvailable(null)
        AppFlow.waitFor("the socket open again") { socketProvider.status == WSState.OPEN }
        // The display status can lag behind the socket reaching OPEN, so it gets its own wait
        // rather than a single assert.
        AppFlow.waitFor("shown connected") { watcher.displayStatus == NetworkDisplayStatus.CONNECTED }
    }

    @Test
    fun m5_closesTheSocketInTheBackgroundAndReopensInTheForeground() {
        val main = AppFlow.registerNewAccount("15905000005", "Alice")
        AppFlow.waitFor("the socket open") { socketProvider.status == WSState.OPEN }
        // After away, the app reports itself out of the foreground, and the socket must then close
        // without any network change.
        away()
        AppFlow.waitFor("the socket closed in the background") { socketProvider.status == WSState.CLOSED }
        back(main)
        AppFlow.waitFor("the socket open again") { socketProvider.status == WSState.OPEN }
    }

    @Test
    fun m6_sendsQueuedRequestsWhenBackOnline() {
        AppFlow.registerNewAccount("15905000006", "Alice")
        val bob = peer("15905100006", "Bob")
        AppFlow.waitFor("the socket open") { socketProvider.status == WSState.OPEN }
        NetworkWatcher.INSTANCE.onLost(null)
        AppFlow.waitFor("the socket closed") { socketProvider.status == WSState.CLOSED }
        // Invites while the socket is closed. The HTTP call completes, but the socket notice must
        // stay behind.
        invite(bob)
        // The invite notice (level 1) waits in the account's database.
        AppFlow.waitFor("the notice kept") { queued().size == 1 }
        // Nothing is pending for Bob, so the queued notice really has not left the device yet.
        assertEquals(0, server.pendingPackages(bob.phone))
        NetworkWatcher.INSTANCE.onAvailable(null)
        // The level-1 package that reaches Bob names Alice's number as originator, so the queued
        // notice went out once the network returned.
        assertEquals("15905000006", pkg(bob, 1).get("originator").asString)
        AppFlow.waitFor("the notice acknowledged") { queued().isEmpty() }

        // The next notice goes out, and the network goes before its answer comes: it goes out again once back.
        val carol = peer("15905200006", "Carol")
        // Reaches through WSRequestProvider's private socket to its WSClient and the
        // receiveClosure that hands incoming text to the app.
        val client = WSRequestProvider::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(socketProvider) as WSClient
        val receive = WSClient::class.java.getDeclaredField("receiveClosure").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val toApp = receive.get(client) as (String) -> Unit
        var answerLost = false
        // Drops only the first incoming frame that mentions "/send-message": that frame sets
        // answerLost and is not forwarded. Every later frame, including later send-message
        // answers, goes to the original closure, so only Carol's first answer is lost and her row
        // stays queued.
        receive.set(client, { data: String -> if (!answerLost && data.contains("\"/send-message\"")) answerLost = true else toApp(data) })
        invite(carol)
        AppFlow.waitFor("the answer lost") { answerLost }
        NetworkWatcher.INSTANCE.onLost(null)
        AppFlow.waitFor("the socket closed again") { socketProvider.status == WSState.CLOSED }
        NetworkWatcher.INSTANCE.onAvailable(null)
        // The queue empties only if the notice was sent again after reconnecting and this time its
        // answer got through.
        AppFlow.waitFor("the second notice acknowledged") { queued().isEmpty() }
    }

    @Test
    fun m7_popupsOverTheFrontScreen() {
        val me = "15905000007"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("15905100007", "Bob")
        // Alice is on the settings screen when Bob's circle invite comes in.
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle(1)
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(R.id.setting).performClick()
        val setting = AppFlow.next(main, SettingActivity::class.java)
        // Bob creates the circle over HTTP, and its _id is taken from the response's data object.
        val circleId = bob.call("POST", "qchat/circle/${bob.phone}", null, "name=登山", "avatar=").getAsJsonObject("data").get("_id").asString
        bob.inviteToCircle(circleId, me, "来吧")
        // The invite dialog is looked up on the settings screen, not on MainActivity, because the
        // popup must attach to whichever screen is in front.
        val popup = fragment(setting, InviteNormalDialog::class.java)
        assertEquals("来吧", text(popup.view!!, R.id.content))
        popup.view!!.findViewById<View>(R.id.confirm).performClick()
        // Confirming the popup must end with the circle known to circleManager.
        AppFlow.waitFor("the circle joined") { circleManager.getCircle(circleId) != null }

        // Bob takes back the manager rights he had given and tells Alice as the app does.
        bob.send(4, JsonObject().apply { addProperty("id", circleId); addProperty("type", 9) }, UUID.randomUUID().toString(), 0, 0, listOf(me))
        val notice = fragment(setting, TitleDialog::class.java)
        // The notice text names both the sender and the circle, built from Bob's name and the
        // circle name given above.
        assertEquals("Bob已取消您\"登山\"圈子的管理员权限", notice.content)
    }

    // ---- rules the jobs rest on ----

    @Test
    fun rules_theRomPicksThePushVendor() {
        val app = RuntimeEnvironment.getApplication()
        val splash = AppFlow.launch()
        // The app's own registration (this ROM is plain Android) ends first.
        val settled = System.currentTimeMillis() + 2000
        AppFlow.waitFor("the app's own registration") { System.currentTimeMillis() > settled }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Redirects System.out into a buffer, because the vendor a new agent registered with is
        // read from its printed log lines.
        System.setOut(PrintStream(out, true))
        // Uses the private constructor so that each ROM gets a fresh agent, not
        // QchatPushAgent.INSTANCE.
        val newAgent = QchatPushAgent::class.java.getDeclaredConstructor().apply { isAccessible = true }
        // The vendor a phone with this property registers with, as an app start on it does.
        fun vendor(property: String, value: String): String {
            ShadowSystemProperties.override(property, value)
            try {
                out.reset()
                val agent = newAgent.newInstance()
                agent.opsInApplication(app)
                agent.opsInLaunchActivity(splash)
                var found: String? = null
                AppFlow.waitFor("a registration on $value") {
                    // Captures the vendor word from the first success line in the log. For xg, the
                    // wait also needs the agent's token to be non-empty before it counts as
                    // registered.
                    found = Regex("QchatPush (xiaomi|huawei|oppo|xg) (register success|onToken|regist success)")
                            .find(out.toString())?.groupValues?.get(1)
                    found != null && (found != "xg" || agent.pushToken.isNotEmpty())
                }
                // Returns the detected ROM and the vendor used, for example "vivo:xg" when a vivo
                // ROM falls back to Xinge.
                return agent.romTypeString + ":" + found
            } finally {
                // Resets the property in finally, so the next call sees only its own ROM property.
                ShadowSystemProperties.override(property, "")
            }
        }
        try {
            assertEquals("xiaomi:xiaomi", vendor("ro.miui.ui.version.name", "V12"))
            assertEquals("huawei:huawei", vendor("ro.build.version.emui", "EmotionUI_10.0.0"))
            assertEquals("oppo:oppo", vendor("ro.build.version.opporom", "V7.0"))
            // vivo, Flyme and the rest register with Xinge.
            assertEquals("vivo:xg", vendor("ro.vivo.os.version", "9.0"))
        } finally {
            // Restores the real stdout even if an assertion failed.
            System.setOut(stdout)
        }
    }

    @Test
    fun rules_aQueuedRequestIsResentWithItsIdAfterARestart() {
        val me = "15905000022"
        AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("15905100022", "Bob")
        AppFlow.waitFor("the socket open") { socketProvider.status == WSState.OPEN }
        NetworkWatcher.INSTANCE.onLost(null)
        AppFlow.waitFor("the socket closed") { socketProvider.status == WSState.CLOSED }
        invite(bob)
        AppFlow.waitFor("the notice kept") { queued().size == 1 }
        // The stored row's header id must also appear in its stored JSON, so a resend after
        // restart goes out under the same id.
        val id = queued()[0].header.id
        assertTrue(queued()[0].json.contains(id))

        // The app goes away offline and starts again with the network back: the stored notice goes out then.
        var out = false
        // The logout callback reports success through out. The network is still down here.
        accountManager.logout(false) { ok, _ -> out = ok }
        AppFlow.waitFor("logged out") { out }
        NetworkWatcher.INSTANCE.onAvailable(null)
        // Bringing the network back after logout sends nothing: the notice waits for the next
        // login.
        assertEquals(0, server.pendingPackages(bob.phone))
        // A fresh launch with no account goes to RegisterActivity. Logging in as the same number
        // reaches MainActivity and reopens that account's database.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, me)
        AppFlow.next(register, MainActivity::class.java)
        pkg(bob, 1)
        // The CALLBACK that answers the same request id is what clears the stored row.
        AppFlow.waitFor("the notice acknowledged") { queued().none { it.header.id == id } }
        // Bob receives exactly one level-1 package, so the resend after restart did not duplicate
        // the notice.
        assertEquals(1, bob.received().count { it.get("intent").asInt == 1 })
    }

    @Test
    fun rules_theForegroundReconnectWaitsForTheDeviceCheck() {
        val me = "15905000023"
        val main = AppFlow.registerNewAccount(me, "Alice")
        AppFlow.waitFor("the socket open") { socketProvider.status == WSState.OPEN }
        away()
        AppFlow.waitFor("the socket closed in the background") { socketProvider.status == WSState.CLOSED }
        // Meanwhile the server forgets this device: back in front, the check refuses and the socket stays shut.
        val device = DeviceManager.deviceId(me)
        // A second client for the same phone number logs this device out on the server while the
        // app is in the background.
        val other = server.peer(me)
        other.call("PUT", "qchat/account-device-information/device/logout/$device", null)
        back(main)
        // Stays in front for four seconds. The socket must remain CLOSED, and the account must
        // still be current, so a refused check does not log the user out.
        val later = System.currentTimeMillis() + 4000
        AppFlow.waitFor("a while in front") { System.currentTimeMillis() > later }
        assertEquals(WSState.CLOSED, socketProvider.status)
        assertNotNull(accountManager.currentAccount)
        // The device signs in again: the next return to the front passes the check and reconnects.
        other.call("POST", "qchat/login/$me", JsonObject().apply { add("deviceInfo", JsonObject().apply { addProperty("deviceId", device) }) })
        away()
        back(main)
        AppFlow.waitFor("the socket open again") { socketProvider.status == WSState.OPEN }
    }

    // ---- setup ----

    /** The server's push token for the account, as its device check answers it. */
    private fun serverToken(phone: String): String? {
        // Asks the device endpoint about this phone's device id.
        val data = server.peer(phone).call("GET", "qchat/account-device-information/device/${DeviceManager.deviceId(phone)}", null).get("data")
        // Returns null when data is missing or not an object, or when its token field is absent or
        // JSON null. Otherwise it returns the token string.
        return data?.takeIf { it.isJsonObject }?.asJsonObject?.get("token")?.takeIf { !it.isJsonNull }?.asString
    }

    /** A vendor's push service delivers a broadcast to this app. */
    private fun deliver(action: String, extras: Intent.() -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits the broadcast to this app's receivers, as a vendor's push service
        // addressing the app would.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
    }

    /** The level-1 requests kept in the account's database. */
    private fun queued() = Database.INSTANCE.account!!.getAllRequests()

    /** The app invites [peer] as InviteSendingActivity does (the HTTP call, then the notice over the socket). */
    private fun invite(peer: Peer) {
        var sent = false
        friendManager.inviteFriend(friendManager.getFriend(peer.phone), "Hi") { ok, _ -> sent = ok }
        // Waits until the invite callback reports success, so the notice has been handed on before
        // the test checks the queue.
        AppFlow.waitFor("the invite made") { sent }
    }

    /** The user leaves the app: every shown screen pauses and stops. */
    private fun away() {
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        // Pauses before stopping. The PAUSED list is read after the pause calls, so screens that
        // were just paused are stopped too, along with any that were only started.
        monitor.getActivitiesInStage(Stage.RESUMED).forEach { controller(it).pause() }
        (monitor.getActivitiesInStage(Stage.PAUSED) + monitor.getActivitiesInStage(Stage.STARTED)).forEach { controller(it).stop() }
        // The app counts as gone once no screen came back within its half a second.
        AppFlow.waitFor("the app in the background") { !QChatApplication.INSTANCE.lifecycle.foreground }
    }

    /** The user comes back to [front]. */
    private fun back(front: Activity) {
        // Only the given screen is restarted and resumed, bringing the app back to the foreground.
        controller(front).restart().resume()
    }
}

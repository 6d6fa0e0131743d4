/*
 * Robolectric tests that drive the chat screen through sending album photos, a camera shot, a
 * voice recording with typed text and a map-picked location, then opening a received location and
 * a received image. Each test first calls chat(), which registers an account, befriends a peer and
 * opens the chat from the friends tab. chat() keeps the activity controller in open so leaveChat
 * can tear it down after the test. Outgoing messages are checked in the packages the peer
 * received, read through pkg, and in the files the server holds, read through server.file.
 * Incoming ones are built by message() and sent by the peer to the number chat() stored in me.
 */
package com.velrito.qchat

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.JsonObject
import com.velrito.qchat.camera.MultiSelectCameraFragment
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.ChatCheckImageAndVideoActivity
import com.velrito.qchat.chat.ChatLocationActivity
import com.velrito.qchat.chat.ChatMapTargetActivity
import com.velrito.qchat.component.ListDialog
import com.velrito.qchat.friend.FriendSessionAdapter
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.voice.ui.VoiceReplyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Chat media (jobs B4-B8, B12): photos, camera shots, voice, locations and the full-screen viewer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatMediaJobsTest : JobsTestBase() {

    @Test
    fun b4_sendsPhotosFromTheGallery() {
        // Two album photos, so the picker grid holds three children once loaded: the two photos
        // plus the footer the wait names.
        album(photo("b4a.png", Color.RED), photo("b4b.png", Color.BLUE))
        val (chat, bob) = chat("15907000004", "15907100004")
        chat.findViewById<View>(R.id.nav_photo).performClick()
        Screens.idle(1)
        chat.findViewById<View>(R.id.gallery).performClick()
        val picker = fragment(chat, MultiSelectPhotoFragment::class.java).view!!
        val grid = picker.findViewById<RecyclerView>(R.id.photo_list)
        AppFlow.waitFor("the album and its footer") { grid.childCount == 3 }
        (0 until 2).forEach { grid.getChildAt(it).findViewById<View>(R.id.check).performClick(); Screens.idle(1) }
        picker.findViewById<View>(R.id.btn_right).performClick()
        // One package is read per photo. Both must be type 1, and each url must name a file the
        // server already holds.
        val sent = listOf(pkg(bob, 0), pkg(bob, 0))
        assertEquals(listOf(1, 1), sent.map { it.get("type").asInt })
        assertTrue(sent.all { server.file(it.get("url").asString) != null })
        // Status 2 is what this wait, and the one in b6, labels as sent.
        AppFlow.waitFor("both sent") { sent.all { messageManager.getMessage(it.get("id").asString)?.status == 2 } }
        Screens.shot(chat, "b4-photos")
    }

    @Test
    fun b5_sendsACameraPhoto() {
        // The microphone permission is granted along with the camera one before the camera
        // fragment opens.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val (chat, bob) = chat("15907000005", "15907100005")
        chat.findViewById<View>(R.id.nav_camera).performClick()
        val camera = fragment(chat, MultiSelectCameraFragment::class.java).view!!
        AppFlow.waitFor("the camera open") { camera.findViewById<com.otaliastudios.cameraview.QCameraView>(R.id.camera).isStarted }
        val shutter = camera.findViewById<View>(R.id.shutter)
        // The shutter gets raw touch events rather than performClick: a DOWN and an UP 50 ms
        // apart, so it sees one short tap.
        val now = SystemClock.uptimeMillis()
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        val yes = camera.findViewById<View>(R.id.btn_yes)
        // The confirm button only becomes visible once a shot has been taken.
        AppFlow.waitFor("the shot picked") { yes.visibility == View.VISIBLE }
        yes.performClick()
        val sent = pkg(bob, 0)
        assertEquals(1, sent.get("type").asInt)
        assertTrue(server.file(sent.get("url").asString) != null)
    }

    @Test
    fun b6_sendsAVoiceMessageWithItsText() {
        grant(Manifest.permission.RECORD_AUDIO)
        microphone()
        val (chat, bob) = chat("15907000006", "15907100006")
        chat.findViewById<View>(R.id.nav_bar).findViewById<View>(R.id.voice).performClick()
        val dialog = fragment(chat, VoiceReplyDialog::class.java).view!!
        // reads counts audio reads. Once it is above zero the recording is running.
        AppFlow.waitFor("the recording") { reads > 0 }
        val start = System.currentTimeMillis()
        // Two seconds of wall-clock recording, so the length asserted in describe1 can reach at
        // least 2.
        AppFlow.waitFor("two seconds of speech") { System.currentTimeMillis() - start > 2000 }
        // The recognizer stand-in hears no words: the text is written by hand, which stops the recording.
        dialog.findViewById<View>(R.id.voice_content).performClick()
        // The recording counts as stopped when reads does not change across a 600 ms sleep.
        AppFlow.waitFor("the recording stopped") { val before = reads; Thread.sleep(600); before == reads }
        Screens.idle(1)
        dialog.findViewById<EditText>(R.id.et_voice_content).setText("晚上见")
        Screens.idle(1)
        // The send gesture is an upward swipe on the dialog's content.
        swipeUp(dialog.findViewById(R.id.content_layout))
        val sent = pkg(bob, 0)
        assertEquals(3, sent.get("type").asInt)
        assertEquals("晚上见", sent.get("content").asString)
        assertTrue("the length in seconds", sent.get("describe1").asDouble >= 2)
        val amr = server.file(sent.get("url").asString)!!
        // The file must start with the 6-byte AMR magic header.
        assertEquals("#!AMR\n", String(amr, 0, 6))
        // Besides the header, more than 16000 bytes of encoded audio must follow, which two
        // seconds of recording is expected to produce.
        assertTrue("the encoded speech follows the header", amr.size > 6 + 16000)
        AppFlow.waitFor("the voice message sent") { messageManager.getMessage(sent.get("id").asString)?.status == 2 }
        Screens.shot(chat, "b6-voice")
    }

    @Test
    fun b7_sendsALocationPickedOnTheMap() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val (chat, bob) = chat("15907000007", "15907100007")
        // The simulated fix is set after the chat opens but before the location screen starts, so
        // that screen reads this position.
        device(39.908722, 116.397499)
        chat.findViewById<View>(R.id.nav_location).performClick()
        val map = AppFlow.next(chat, ChatLocationActivity::class.java)
        // The current address must resolve to this exact string before the nearby places are
        // checked.
        AppFlow.waitFor("the address of where I am") { text(map.window.decorView, R.id.location1) == "北京市东城区东长安街" }
        val pois = map.findViewById<RecyclerView>(R.id.poi_list)
        AppFlow.waitFor("the places nearby") { pois.childCount > 1 }
        assertEquals("天安门", text(pois.getChildAt(0), R.id.location))
        // A tip from the search bar moves the map there.
        val field = map.findViewById<View>(R.id.search_bar).findViewById<EditText>(R.id.field)
        field.setText("北京站")
        // The search IME action on the field is what fills the tip list.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val tips = map.findViewById<RecyclerView>(R.id.tip_list)
        AppFlow.waitFor("the tip") { tips.visibility == View.VISIBLE && tips.childCount == 1 }
        tips.getChildAt(0).performClick()
        AppFlow.waitFor("the new address") { text(map.window.decorView, R.id.location1) == "北京市东城区毛家湾胡同甲13号" }
        Screens.shot(map, "b7-location")
        // The title bar's right button sends the picked place.
        map.findViewById<View>(R.id.title_bar).findViewById<View>(R.id.btn_right).performClick()
        val sent = pkg(bob, 0)
        assertEquals(4, sent.get("type").asInt)
        assertEquals("北京市东城区毛家湾胡同甲13号", sent.get("content").asString)
        // describe3 carries the longitude and describe5 the latitude of the tip's place, both
        // within 1e-5.
        assertEquals(116.427341, sent.get("describe3").asDouble, 1e-5)
        assertEquals(39.902842, sent.get("describe5").asDouble, 1e-5)
        assertTrue(server.file(sent.get("url").asString) != null)
    }

    @Test
    fun b8_viewsAReceivedLocation() {
        val (chat, bob) = chat("15907000008", "15907100008")
        // A type 4 message, with the longitude in describe3 and the latitude in describe5, the
        // same fields b7 sends.
        val id = message(bob, 4, "上海市黄浦区中山东一路",
                "describe3" to "121.490317", "describe5" to "31.240081", "describe1" to "480", "describe2" to "288")
        AppFlow.waitFor("the location row") { row(chat, id) != null }
        row(chat, id)!!.findViewById<View>(R.id.container).performClick()
        val target = AppFlow.next(chat, ChatMapTargetActivity::class.java)
        // The wait on zoom 14 ensures the camera has moved before its target is compared within
        // 1e-6.
        AppFlow.waitFor("the map on the place") { target.mAMap.cameraPosition.zoom == 14f }
        assertEquals(31.240081, target.mAMap.cameraPosition.target.latitude, 1e-6)
        assertEquals(121.490317, target.mAMap.cameraPosition.target.longitude, 1e-6)
        assertEquals("上海市黄浦区中山东一路", text(target.window.decorView, R.id.mLocation))
        Screens.shot(target, "b8-map-target")
    }

    @Test
    fun b12_viewsAReceivedImageFullScreenAndSavesIt() {
        album() // the device's media provider, which takes the saved copy
        val (chat, bob) = chat("15907000012", "15907100012")
        // The peer uploads a green photo, and the returned url goes into the image message.
        val url = bob.upload("b12.png", photo("b12.png", Color.GREEN).readBytes())
        val id = message(bob, 1, null, "url" to url, "describe1" to "400", "describe2" to "400", "describe6" to "png")
        AppFlow.waitFor("the image row") { row(chat, id) != null }
        row(chat, id)!!.findViewById<View>(R.id.image).performClick()
        val viewer = AppFlow.next(chat, ChatCheckImageAndVideoActivity::class.java)
        AppFlow.waitFor("the image shown") { viewer.findViewById<ImageView>(R.id.photo_view).drawable != null }
        Screens.idle(1)
        Screens.shot(viewer, "b12-viewer")
        // A long press on the image opens a ListDialog, whose first row saves the file and shows
        // the toast below.
        viewer.findViewById<View>(R.id.photo_view).performLongClick()
        val dialog = fragment(viewer, ListDialog::class.java)
        dialog.view!!.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        AppFlow.waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "文件保存成功" }
    }

    // ---- helpers ----

    /** My phone number, once chat() has registered it. */
    private var me = ""
    /**
     * Controller of the chat screen opened by chat(). It stays null in any test that never calls
     * chat().
     */
    private var open: ActivityController<ChatActivity>? = null

    /** I leave the chat: a chat screen left open would take the next test's picks from the EventBus too. */
    @After
    fun leaveChat() {
        // Pause, stop and destroy run in lifecycle order. The safe calls make this a no-op when no
        // chat was opened.
        open?.pause()?.stop()?.destroy()
    }

    /** I register from the launcher, befriend a peer and open our chat from the friends tab. */
    private fun chat(phone: String, other: String): Pair<ChatActivity, Peer> {
        // Stored before anything else, because message() addresses the peer's messages to me.
        me = phone
        val bob = peer(other, "Bob")
        val main = AppFlow.registerNewAccount(phone, "Alice")
        AppFlow.waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
        befriend(bob)
        val list = main.findViewById<RecyclerView>(R.id.friend_list)
        // A lambda, so each wait looks up the peer's row again as the friend list reloads.
        val row = { list.findViewHolderForAdapterPosition((list.adapter as FriendSessionAdapter).items.indexOfFirst { it.id == other })?.itemView }
        AppFlow.waitFor("Bob's row") { row() != null }
        row()!!.findViewById<View>(R.id.item).performClick()
        // The chat screen is only captured as a started intent. It is then built here from that
        // intent.
        val intent = started("the chat") { it.component?.className == ChatActivity::class.java.name }
        // setup() takes the activity through create, start and resume. The controller is kept for
        // leaveChat.
        open = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        Screens.idle(1)
        return open!!.get() to bob
    }

    /** The peer sends me a message of [type] (MessageModel's fields); answers its id. */
    private fun message(from: Peer, type: Int, content: String?, vararg fields: Pair<String, String>): String {
        // A random id lets row() find this message in the chat's adapter afterwards.
        val id = UUID.randomUUID().toString()
        val message = JsonObject().apply {
            addProperty("id", id)
            addProperty("version", "1")
            addProperty("sessionId", from.phone)
            addProperty("sender", from.phone)
            addProperty("anonymous", false)
            addProperty("sendTime", System.currentTimeMillis())
            addProperty("type", type)
            addProperty("destroy", 0)
            addProperty("urgent", false)
            addProperty("sessionType", 0)
            addProperty("content", content)
            fields.forEach { addProperty(it.first, it.second) }
        }
        // Sent with intent 0 and addressed only to me, so chat() must have run first.
        from.send(0, message, id, 0, 1, listOf(me))
        return id
    }

    private fun row(chat: ChatActivity, id: String): View? {
        val list = chat.findViewById<RecyclerView>(R.id.list)
        // Only a row with a bound holder is returned, so callers wait until it is laid out.
        return list.findViewHolderForAdapterPosition(chat.adapter.items.indexOfFirst { it.id == id })?.itemView
    }

    /** A finger sliding up most of the screen's height. */
    private fun swipeUp(view: View) {
        val now = SystemClock.uptimeMillis()
        val height = view.resources.displayMetrics.heightPixels.toFloat()
        // DOWN at 80% of the display height, then MOVE and UP at 10%. With the 640dp xhdpi config
        // that is about 1024 px down to 128 px.
        listOf(MotionEvent.ACTION_DOWN to height * 0.8f, MotionEvent.ACTION_MOVE to height * 0.1f, MotionEvent.ACTION_UP to height * 0.1f)
                .forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, action, 100f, y, 0)) }
    }

    /**
     * Grants the permissions on the shadow of the application, so later permission checks pass
     * without a prompt.
     */
    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Where the device's location providers put me. */
    private fun device(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A GPS fix stamped with the current time, fed through the shadow LocationManager.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }
}

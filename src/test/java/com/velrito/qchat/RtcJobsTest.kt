/*
 * Drives the app's audio and video calls end to end: each test registers an account, befriends a
 * Peer on the test server, then plays the other side of the call by hand. Packages the app sends
 * are pulled with rtc(), and the peer's packages are built by ring(), reply() and connect() from
 * an earlier call object, so id, parties, creation time and media type stay matched. The app side
 * is read from the call screen's fragments, the shared rtcManager client (private fields via
 * reflection) and the last call record in the session store. friends() must run first: it grants
 * permissions and waits for the socket.
 */
package com.velrito.qchat

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.AudioManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.chat.RTCAudioFragment
import com.velrito.qchat.chat.RTCChatActivity
import com.velrito.qchat.chat.RTCIncomingFragment
import com.velrito.qchat.chat.RTCVideoFragment
import com.velrito.qchat.friend.activity.FriendDetailActivity
import com.velrito.qchat.manager.account.rtcManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.rtc.RTCSessionStatus
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.stubserver.Peer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Audio and video calls (jobs L1-L5): the app's RTCManager/RTCClient signal over the replacement's
 * WebSocket (intent 5 audio, 6 video) with a peer that answers as another app would; the media
 * engine is the org.webrtc stand-in, which connects once descriptions and candidates are swapped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RtcJobsTest : JobsTestBase() {

    /**
     * An outgoing audio call from the chat bar, followed from the calling state to a running
     * timer.
     */
    @Test
    fun l1_placesAnAudioCallFromTheChatBar() {
        // friends(1) gives me 15904000001 and Bob 15904100001, so each test has its own pair of
        // accounts.
        val (me, bob) = friends(1)
        openChat(me).findViewById<View>(R.id.nav_audio).performClick()
        val screen = callScreen()
        val audio = fragment(screen, RTCAudioFragment::class.java)
        // Before Bob answers, the state line shows the calling text rather than a timer.
        assertEquals("正在呼叫...", text(audio.view!!, R.id.state))
        // The first package of type 1 (SDP) that Bob pulls on intent 5, the audio intent; rtc
        // drops anything else before it.
        val offer = rtc(bob, 5, 1)
        // The offer names me as originator and Bob as responder.
        assertEquals(listOf(me.phone, bob.phone), listOf(offer.get("originator").asString, offer.get("responder").asString))
        assertEquals("offer", offer.getAsJsonObject("sdp").get("type").asString)
        assertTrue(offer.getAsJsonObject("sdp").get("sdp").asString.contains("m=audio"))

        // connect answers with Bob's SDP, checks my first candidate and sends Bob's back; only
        // then can the media engine report the call connected.
        connect(bob, me.phone, offer)
        // Once connected, the state line turns into an elapsed time such as 00:03, which the regex
        // checks.
        AppFlow.waitFor("the call connected") { text(audio.view!!, R.id.state)!!.matches(Regex("\\d\\d:\\d\\d")) }
        assertEquals(View.VISIBLE, audio.view!!.findViewById<View>(R.id.mute).visibility)
        Screens.shot(screen, "l1-audio-call")
    }

    /**
     * An incoming audio call answered, then controlled and hung up.
     */
    @Test
    fun l2_answersAnIncomingCall() {
        val (me, bob) = friends(2)
        // ring with media type 0 is an audio call; the returned object holds the call id that
        // later packages must carry.
        val offer = ring(bob, me.phone, 0)
        val screen = callScreen()
        val incoming = fragment(screen, RTCIncomingFragment::class.java)
        assertEquals("邀请您语音通话", text(incoming.view!!, R.id.incoming))
        // The caller's name shows up after the screen opens, so it is waited for rather than read
        // at once.
        AppFlow.waitFor("the caller's name") { text(incoming.view!!, R.id.name) == "Bob" }
        Screens.shot(screen, "l2-incoming-call")

        incoming.view!!.findViewById<View>(R.id.answer).performClick()
        // Answering makes the app send its SDP on intent 5, carrying Bob's call id.
        val answer = rtc(bob, 5, 1)
        assertEquals(offer.get("id").asString, answer.get("id").asString)
        assertEquals("answer", answer.getAsJsonObject("sdp").get("type").asString)
        // The app's candidates follow in a type 2 package; rtc skips packages whose candidate list
        // is empty.
        assertTrue(rtc(bob, 5, 2).getAsJsonArray("candidates").size() > 0)
        // Bob's candidates complete the exchange, replying to the same call id.
        reply(bob, me.phone, offer, 2) { add("candidates", candidates("audio")) }
        // After answering, the audio fragment is in place of the incoming one.
        val audio = fragment(screen, RTCAudioFragment::class.java)
        // Connection is read from the manager's client status, not from the view.
        AppFlow.waitFor("the call connected") { rtcManager.client?.sessionStatus == RTCSessionStatus.CONNECTED }
        AppFlow.waitFor("the timer") { text(audio.view!!, R.id.state)!!.matches(Regex("\\d\\d:\\d\\d")) }

        // The audio screen's controls (L3): mute, speaker (an audio call starts on the earpiece), hang up.
        val client = rtcManager.client!!
        audio.view!!.findViewById<View>(R.id.mute).performClick()
        // Mute disables the client's local audio track, read from its private field.
        assertFalse((client.field("localAudioTrack") as org.webrtc.AudioTrack).enabled())
        audio.view!!.findViewById<View>(R.id.speaker).performClick()
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A single tap turns the speakerphone on, since an audio call starts on the earpiece.
        assertTrue(audioManager.isSpeakerphoneOn)
        audio.view!!.findViewById<View>(R.id.refuse).performClick()
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
        // Hanging up hands the audio back: the phone leaves communication mode.
        AppFlow.waitFor("the normal audio mode") { audioManager.mode == AudioManager.MODE_NORMAL }
        // The record is written after the screen closes, so its duration-prefixed text is waited
        // for.
        AppFlow.waitFor("the call record") { record(bob)?.content?.startsWith("通话时长 ") == true }
        // For an incoming call the record's sender is the caller, Bob.
        assertEquals(bob.phone, record(bob)!!.sender)
    }

    /**
     * A video call from Bob's profile: recreation while ringing, then mute, speaker, camera
     * switch, view swap and hang-up.
     */
    @Test
    fun l3_controlsAVideoCallFromTheFriendsProfile() {
        // Registers the two cameras before the call so the capturer has one to open; without them
        // the call is stopped, as aVideoCallWithoutACameraIsStopped shows.
        cameras()
        val (me, bob) = friends(3)
        friendDetail(me).findViewById<View>(R.id.video_call).performClick()
        val ringing = callScreen()
        // Only checks that the video fragment is shown while ringing; the result is not kept.
        fragment(ringing, RTCVideoFragment::class.java)
        // Turned while it rings, the screen is built again and still shows the call.
        val screen = controller(ringing).recreate().get() as RTCChatActivity
        val video = fragment(screen, RTCVideoFragment::class.java).view!!
        // Intent 6 is the video intent.
        val offer = rtc(bob, 6, 1)
        // The offer carries the local video stream; the camera-less test checks that this msid is
        // absent.
        assertTrue(offer.getAsJsonObject("sdp").get("sdp").asString.contains("a=msid:ARDAMS ARDAMSv0"))
        connect(bob, me.phone, offer)
        // For video, connection is detected by the mute control becoming visible.
        AppFlow.waitFor("the call connected") { video.findViewById<View>(R.id.mute).visibility == View.VISIBLE }
        val client = rtcManager.client!!
        val large = video.findViewById<View>(R.id.large_renderer)
        // By default the remote video track is drawn on the large renderer.
        assertTrue(sinks(client, "remoteVideoTrack").contains(large))
        Screens.shot(screen, "l3-video-call")

        video.findViewById<View>(R.id.mute).performClick()
        assertFalse((client.field("localAudioTrack") as org.webrtc.AudioTrack).enabled())
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Unlike an audio call, a video call starts on the speaker, so the first tap turns it off.
        assertTrue(audioManager.isSpeakerphoneOn)
        video.findViewById<View>(R.id.speaker).performClick()
        assertFalse(audioManager.isSpeakerphoneOn)
        video.findViewById<View>(R.id.front).performClick()
        // Switching cameras leaves the capturer on "1", which cameras() registers as the
        // back-facing camera.
        assertEquals("1", client.field("videoCapturer")!!.field("deviceName"))
        // Tapping the small view swaps the streams: my own camera goes large.
        video.findViewById<View>(R.id.small_renderer).performClick()
        assertTrue(sinks(client, "localVideoTrack").contains(large))
        assertFalse(sinks(client, "remoteVideoTrack").contains(large))

        video.findViewById<View>(R.id.refuse).performClick()
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
        AppFlow.waitFor("the call record") { record(bob)?.content?.startsWith("通话时长 ") == true }
        // This video call's record has describe1 "1", while the audio call in l4 records "0".
        assertEquals("1", record(bob)!!.describe1)
    }

    /**
     * Bob refuses my audio call; the record in the chat redials when tapped.
     */
    @Test
    fun l4_leavesACallRecordThatRedials() {
        val (me, bob) = friends(4)
        val chat = openChat(me)
        chat.findViewById<View>(R.id.nav_audio).performClick()
        val screen = callScreen()
        val offer = rtc(bob, 5, 1)
        // Bob's END (type 3) with reason 2, the refusal.
        reply(bob, me.phone, offer, 3) { addProperty("reason", 2) }
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
        val list = chat.findViewById<RecyclerView>(R.id.list)
        var row: View? = null
        // Scans only the rows attached to the list and retries until the refusal record appears.
        AppFlow.waitFor("the record in the chat") {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.text) == "对方拒绝，点击重拨" }
            row != null
        }
        assertEquals("0", record(bob)!!.describe1)
        assertEquals(me.phone, record(bob)!!.sender)
        Screens.shot(chat, "l4-call-record")

        row!!.findViewById<View>(R.id.container).performClick()
        callScreen()
        // The redial sends a new offer with a fresh id, not a resend of the refused call.
        assertNotEquals(offer.get("id").asString, rtc(bob, 5, 1).get("id").asString)
    }

    /**
     * Hanging up while the call still rings cancels it.
     */
    @Test
    fun l5_cancelsACallWhileItRings() {
        val (me, bob) = friends(5)
        openChat(me).findViewById<View>(R.id.nav_audio).performClick()
        val screen = callScreen()
        val offer = rtc(bob, 5, 1)
        fragment(screen, RTCAudioFragment::class.java).view!!.findViewById<View>(R.id.refuse).performClick()
        // Cancelling sends END (type 3) for the same call id with reason 1.
        val end = rtc(bob, 5, 3)
        assertEquals(offer.get("id").asString, end.get("id").asString)
        assertEquals(1, end.get("reason").asInt)
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
        // A cancelled outgoing call leaves the cancel-and-redial record text.
        AppFlow.waitFor("the call record") { record(bob)?.content == "已取消，点击重拨" }
    }

    // ---- rules ----

    @Test
    fun aSecondCallerWhileBusyGetsEndReason3() {
        // Carol's video call arrives while Bob's audio call is ringing.
        val (me, bob) = friends(6)
        // Carol need not be a friend: the busy answer comes before anything else.
        val carol = peer("15904200006", "Carol")
        val first = ring(bob, me.phone, 0)
        // Waits until the app has opened the call screen for Bob's call before Carol rings.
        callScreen()
        val second = ring(carol, me.phone, 1)
        // Carol's busy END comes on intent 6 because her call was video.
        val busy = rtc(carol, 6, 3)
        assertEquals(second.get("id").asString, busy.get("id").asString)
        assertEquals(3, busy.get("reason").asInt)
        // The first call stays the client's session and is still in the incoming state.
        assertEquals(first.get("id").asString, rtcManager.client!!.sessionId)
        assertEquals(RTCSessionStatus.INCOMING, rtcManager.client!!.sessionStatus)
    }

    @Test
    fun anOfferOlderThan60sIsAMissedCall() {
        val (me, bob) = friends(7)
        // A createdTime 61 s in the past is over the 60 s limit, so the offer is treated as a
        // missed call.
        ring(bob, me.phone, 0, System.currentTimeMillis() - 61_000)
        AppFlow.waitFor("the missed call record") { record(bob)?.content == "未接听，点击回拨" }
        assertEquals(bob.phone, record(bob)!!.sender)
        // No client is created for a missed call.
        assertEquals(null, rtcManager.client)
    }

    /** The END a peer sends stops the call; each reason leaves its own record. */
    @Test
    fun endReasonsFromThePeerLeaveTheirRecords() {
        val (me, bob) = friends(8)
        val chat = openChat(me)
        // Each pass places a new outgoing call from the same chat and has Bob end it with one
        // reason; 2, 3 and 4 each leave their own record text.
        for ((reason, text) in listOf(2 to "对方拒绝，点击重拨", 3 to "通话结束", 4 to "未接听，点击回拨")) {
            chat.findViewById<View>(R.id.nav_audio).performClick()
            val screen = callScreen()
            // The END answers the offer pulled just before it, so its id matches the call on
            // screen.
            reply(bob, me.phone, rtc(bob, 5, 1), 3) { addProperty("reason", reason) }
            AppFlow.waitFor("the call screen closed") { screen.isFinishing }
            AppFlow.waitFor("the record of reason $reason") { record(bob)?.content == text }
        }
        // The caller gives up before I answer.
        val offer = ring(bob, me.phone, 0)
        val screen = callScreen()
        reply(bob, me.phone, offer, 3) { addProperty("reason", 1) }
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
        // An incoming call cancelled by the caller leaves a different record text from the
        // outgoing cancel in l5.
        AppFlow.waitFor("the record of reason 1") { record(bob)?.content == "已取消，点击回拨" }
    }

    @Test
    fun refusingAnIncomingCallSendsEndReason2() {
        // With no camera, the video call would leave the app's camera-failure toast 1 s after the ring (see
        // aVideoCallWithoutACameraIsStopped), which landed in the next test and hid its SMS code from AppFlow.logIn.
        cameras()
        val (me, bob) = friends(9)
        // Media type 1 makes this a video call, so the incoming label asks for a video call.
        val offer = ring(bob, me.phone, 1)
        val screen = callScreen()
        val incoming = fragment(screen, RTCIncomingFragment::class.java)
        assertEquals("邀请您视频通话", text(incoming.view!!, R.id.incoming))
        incoming.view!!.findViewById<View>(R.id.refuse).performClick()
        // Refusing sends END on intent 6, the video intent, with reason 2 and Bob's call id.
        val end = rtc(bob, 6, 3)
        assertEquals(offer.get("id").asString, end.get("id").asString)
        assertEquals(2, end.get("reason").asInt)
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
    }

    /** Reason 4: a call nobody answers stops after 60 s on both sides (the timer runs on Rx's clock). */
    @Test
    fun unansweredCallsTimeOutAfter60s() {
        // The 60 s ring timeout, first for my outgoing call, then for Bob's incoming one.
        val (me, bob) = friends(10)
        val clock = TestScheduler()
        // Every computation-scheduler timer now runs on this TestScheduler, which moves only when
        // the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // The finally block puts the default scheduler back even when an assertion fails, so later
        // tests get real timers.
        try {
            openChat(me).findViewById<View>(R.id.nav_audio).performClick()
            val screen = callScreen()
            val audio = fragment(screen, RTCAudioFragment::class.java).view!!
            rtc(bob, 5, 1)
            // At 59 s the call is still in the calling state.
            clock.advanceTimeBy(59, TimeUnit.SECONDS)
            assertEquals(RTCSessionStatus.CALLING, rtcManager.client!!.sessionStatus)
            // The 60th second fires the timeout.
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            AppFlow.waitFor("the timeout shown") { text(audio, R.id.state) == "对方正忙，无人接听" }
            // My outgoing call leaves the missed-call text with me as sender.
            AppFlow.waitFor("the outgoing record") { record(bob)?.content == "未接听，点击回拨" && record(bob)!!.sender == me.phone }

            ring(bob, me.phone, 0)
            callScreen()
            // Bob's ring started on the same clock, so another 60 s times it out; this record's
            // sender is Bob.
            clock.advanceTimeBy(60, TimeUnit.SECONDS)
            AppFlow.waitFor("the incoming record") { record(bob)?.content == "未接听，点击回拨" && record(bob)!!.sender == bob.phone }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    /**
     * Reason 5: a video call whose camera cannot open (the device has none) is stopped a second
     * later, audio-only offer sent. (Its record reads "已取消，点击重拨": closing the connection
     * reports CLOSED, which ends the call with reason 0 first; "呼叫失败" follows an ICE failure.)
     */
    @Test
    fun aVideoCallWithoutACameraIsStopped() {
        // No cameras() here, so the device reports no camera when the video call starts.
        val (me, bob) = friends(11)
        friendDetail(me).findViewById<View>(R.id.video_call).performClick()
        val screen = callScreen()
        // With no camera the offer has no local video msid, only audio.
        assertFalse(rtc(bob, 6, 1).getAsJsonObject("sdp").get("sdp").asString.contains("ARDAMSv0"))
        // The failure toast reports that the camera could not be opened.
        AppFlow.waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "打开摄像头失败，请确定您是否打开相机权限" }
        AppFlow.waitFor("the call screen closed") { screen.isFinishing }
        // Stopping the call clears the manager's client.
        assertEquals(null, rtcManager.client)
        // The record still carries describe1 "1", as for any video call.
        AppFlow.waitFor("the call record") { record(bob)?.describe1 == "1" }
    }

    // ---- helpers ----

    private class Me(val main: MainActivity, val phone: String)

    /** Registers me (15904000nn) from the launcher with the call permissions granted; Bob (15904100nn) becomes my friend. */
    private fun friends(n: Int): Pair<Me, Peer> {
        /**
         * Permissions are granted before registering, so the call can use the microphone and
         * camera.
         */
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        /**
         * For n = 7 this gives 15904000007; %02d pads n to two digits.
         */
        val phone = "159040000%02d".format(n)
        val main = AppFlow.registerNewAccount(phone, "Alice")
        /**
         * Signalling goes over this socket, so calls are only placed once it is open.
         */
        AppFlow.waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
        /**
         * Bob's number follows the same rule with 159041000, e.g. 15904100007 for n = 7.
         */
        return Me(main, phone) to befriend(peer("159041000%02d".format(n), "Bob"))
    }

    /** A front camera "0" and a back camera "1", as camera2 reports them. */
    private fun cameras() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_FRONT, "1" to CameraMetadata.LENS_FACING_BACK)) {
            // Each camera gets its own characteristics with its facing and a FULL hardware level.
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            shadowOf(manager).addCamera(id, characteristics)
        }
    }

    /**
     * Looks only at attached rows; returns null until the friends tab shows Bob.
     */
    private fun friendRow(me: Me): View? {
        val list = me.main.findViewById<RecyclerView>(R.id.friend_list)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.name) == "Bob" }
    }

    private fun openChat(me: Me): ChatActivity {
        AppFlow.waitFor("Bob's row on the friends tab") { friendRow(me) != null }
        friendRow(me)!!.findViewById<View>(R.id.item).performClick()
        // Lets the main looper run one second after the chat opens.
        return AppFlow.next(me.main, ChatActivity::class.java).also { Screens.idle(1) }
    }

    /**
     * The avatar on Bob's row opens his profile rather than a chat.
     */
    private fun friendDetail(me: Me): FriendDetailActivity {
        AppFlow.waitFor("Bob's row on the friends tab") { friendRow(me) != null }
        friendRow(me)!!.findViewById<View>(R.id.avatar).performClick()
        return AppFlow.next(me.main, FriendDetailActivity::class.java)
    }

    /** The call screen the app opened over the front activity (on `event_rtc_incoming`). */
    private fun callScreen(): RTCChatActivity {
        // The started intent is only recorded, so the call screen is built from it and brought
        // through its lifecycle here.
        val intent = started("the call screen") { it.component?.className == RTCChatActivity::class.java.name }
        return Robolectric.buildActivity(RTCChatActivity::class.java, intent).setup().get()
    }

    /** The next RTCPackage of [type] (1 SDP, 2 candidates, 3 END) that [peer] pulls; empty candidate lists are passed over. */
    private fun rtc(peer: Peer, intent: Int, type: Int): JsonObject {
        // Packages of other types are dropped, so a test cannot later ask for one skipped here;
        // asking for type 3 discards any SDP or candidate package before it.
        while (true) {
            val found = pkg(peer, intent)
            if (found.get("type").asInt == type && (type != 2 || found.getAsJsonArray("candidates").size() > 0)) return found
        }
    }

    /** The peer's package of [type] for the call [call], sent to me as the other app's RTCManager does. */
    private fun reply(peer: Peer, me: String, call: JsonObject, type: Int, fill: JsonObject.() -> Unit) {
        val pkg = JsonObject()
        // Copying these keys from the call makes the package belong to that call.
        for (key in listOf("originator", "responder", "id", "createdTime", "mediaType")) pkg.add(key, call.get(key))
        pkg.addProperty("type", type)
        pkg.addProperty("sessionId", peer.phone)
        pkg.fill()
        // The intent follows the call's media type: 0 gives 5, anything else 6.
        peer.send(if (call.get("mediaType").asInt == 0) 5 else 6, pkg, call.get("id").asString, 0, 1, listOf(me))
    }

    /** The peer calls me: its SDP offer for a new call. */
    private fun ring(peer: Peer, me: String, mediaType: Int, createdTime: Long = System.currentTimeMillis()): JsonObject {
        val call = JsonObject()
        call.addProperty("originator", peer.phone)
        call.addProperty("responder", me)
        // A random id makes each ring a distinct call.
        call.addProperty("id", UUID.randomUUID().toString())
        call.addProperty("createdTime", createdTime)
        call.addProperty("mediaType", mediaType)
        // The offer describes video only when mediaType is 1.
        reply(peer, me, call, 1) { add("sdp", sdp("offer", mediaType == 1)) }
        return call
    }

    /** The peer answers my offer and sends its candidate once mine have come. */
    private fun connect(peer: Peer, me: String, offer: JsonObject) {
        reply(peer, me, offer, 1) { add("sdp", sdp("answer", offer.get("mediaType").asInt == 1)) }
        // mediaType + 5 picks the intent: 0 gives 5, 1 gives 6.
        val mine = rtc(peer, offer.get("mediaType").asInt + 5, 2)
        assertEquals("127.0.0.1", mine.getAsJsonArray("candidates")[0].asJsonObject.get("sdp").asString.split(" ")[4])
        // The candidate is labelled "audio" even in a video call.
        reply(peer, me, offer, 2) { add("candidates", candidates("audio")) }
    }

    /** The peer's description: it sends audio, and video in a video call. */
    private fun sdp(type: String, video: Boolean) = JsonObject().apply {
        addProperty("type", type)
        // A video section is always present; it sends with its own msid only for a video call and
        // is receive-only otherwise.
        addProperty("sdp", "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
                "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=msid:PEER PEERa0\r\n" +
                "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n" +
                (if (video) "a=sendrecv\r\na=rtpmap:96 VP8/90000\r\na=msid:PEER PEERv0\r\n" else "a=recvonly\r\na=rtpmap:96 VP8/90000\r\n"))
    }

    /**
     * A single loopback host candidate on line index 0 with the given mid.
     */
    private fun candidates(mid: String) = JsonArray().apply {
        add(JsonObject().apply {
            addProperty("sdpMid", mid)
            addProperty("sdpMLineIndex", 0)
            addProperty("sdp", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0")
        })
    }

    /** The last message of my session with [peer] when it is a call record (type 5). */
    private fun record(peer: Peer) = sessionManager.getSession(peer.phone)?.lastMessage?.takeIf { it.type == 5 }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not in a superclass.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** What the stand-in's track of the client's [track] field is shown on. */
    @Suppress("UNCHECKED_CAST")
    private fun sinks(client: Any, track: String): List<Any> {
        val videoTrack = client.field(track)!!
        // Reads the private sinks list on org.webrtc.VideoTrack to see which renderers show the
        // track.
        return org.webrtc.VideoTrack::class.java.getDeclaredField("sinks").apply { isAccessible = true }.get(videoTrack) as List<Any>
    }
}

package com.velrito.qchat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.JsonObject
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.stubserver.QChatServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.io.FileOutputStream

/** What the job tests of every area share: a replacement server per test, its peers, and a clean logout after. */
abstract class JobsTestBase {

    protected lateinit var server: QChatServer
    protected val peers = ArrayList<Peer>()

    @Before
    fun startServer() {
        AppFlow.resetEventBus()
        server = QChatServer.start()
    }

    @After
    fun stopServer() {
        // The peers go first, and what they sent is handled before the account's store closes at logout.
        peers.forEach { it.close() }
        Screens.idle(1)
        // The app's singletons outlive a test: log out so the next test starts unregistered.
        if (accountManager.currentAccount != null) {
            var done = false
            accountManager.logout(false) { _, _ -> done = true }
            AppFlow.waitFor("the logout") { done }
        }
        // Screens are never destroyed under Robolectric and would stay registered with EventBus for the next test.
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        listOf(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED).flatMap { monitor.getActivitiesInStage(it) }
                .forEach { runCatching { controller(it).destroy() } }
        server.close()
    }

    /** The controller Robolectric drives [activity] with. */
    @Suppress("UNCHECKED_CAST")
    protected fun controller(activity: Activity) = ShadowActivity::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(shadowOf(activity)) as ActivityController<Activity>

    /** Another user, registered, logged in and connected to the replacement's WebSocket. */
    protected fun peer(phone: String, name: String): Peer {
        return server.peer(phone).register(name).also { it.login(); it.connect(); peers.add(it) }
    }

    /** The app invites [peer] as InviteSendingActivity does, and the peer accepts. */
    protected fun befriend(peer: Peer): Peer {
        AppFlow.socketOpen()
        var sent = false
        friendManager.inviteFriend(friendManager.getFriend(peer.phone), "Hi") { success, _ -> sent = success }
        AppFlow.waitFor("the invite sent") { sent }
        peer.answerInvite(pkg(peer, 1), true)
        AppFlow.waitFor("${peer.phone} a friend") { friendManager.allFriends.any { it.id == peer.phone && it.type == 0 } }
        return peer
    }

    /** inviteCircle, then the invite notice (intent 1, kind 1) as CircleManager.inviteJoin sends it. */
    protected fun Peer.inviteToCircle(circleId: String, to: String, content: String) {
        val created = call("POST", "qchat/invite/circle", null, "targetId=$circleId", "originator=$phone",
                "accepters[]=$to", "content=$content").getAsJsonArray("data")[0].asJsonObject
        val invite = JsonObject().apply {
            add("_id", created.get("_id")); addProperty("kind", 1); addProperty("targetId", circleId)
            addProperty("originator", phone); addProperty("accepter", to); addProperty("content", content)
            add("createdTime", created.get("createdTime")); addProperty("status", 0)
        }
        send(1, invite, created.get("_id").asString, 0, 0, listOf(to))
    }

    /** The package of the next [intent] the peer pulls (the app's main looper runs meanwhile). */
    protected fun pkg(peer: Peer, intent: Int): JsonObject {
        var found: JsonObject? = null
        AppFlow.waitFor("intent $intent at ${peer.phone}") { found = found ?: peer.await(intent, 0); found != null }
        return found!!.getAsJsonObject("package")
    }

    /** The next started activity that [match]es (others started meanwhile are passed over). */
    protected fun started(what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        AppFlow.waitFor(what) {
            while (found == null) {
                val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
                if (match(intent)) found = intent
            }
            found != null
        }
        return found!!
    }

    /** The shown fragment (or dialog) of class [cls] in [activity]. */
    protected fun <T : Fragment> fragment(activity: FragmentActivity, cls: Class<T>): T {
        AppFlow.waitFor("${cls.simpleName} shown") { activity.supportFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        return cls.cast(activity.supportFragmentManager.fragments.first { cls.isInstance(it) })
    }

    /** A one-colour PNG in the app's cache. */
    protected fun photo(name: String, color: Int): File {
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The device's album holding [photos], as the media provider serves them. */
    protected fun album(vararg photos: File) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
                val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT)
                return MatrixCursor(columns).apply {
                    if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) photos.forEachIndexed { i, p ->
                        addRow(arrayOf<Any>(i + 1L, p.path, p.name, p.length(), 1000L - i, "1", "Camera", 400, 400))
                    }
                }
            }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
    }

    /** Reads of the microphone [microphone] sets up, so far. */
    @Volatile protected var reads = 0

    /**
     * The microphone: a 440 Hz tone at the pace a real one gives it (16 kHz, 16-bit mono); and the device's AMR-NB
     * encoder: Robolectric's codec, which copies its input, with buffers as large as the app asks.
     */
    protected fun microphone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 32L)
                for (i in 0 until size / 2) {
                    val sample = (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt()
                    data[offset + 2 * i] = sample.toByte()
                    data[offset + 2 * i + 1] = (sample shr 8).toByte()
                }
                reads++
                return size
            }
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
    }

    protected fun text(root: View, id: Int): String? = root.findViewById<TextView>(id)?.text?.toString()

    protected fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        }
        return null
    }
}

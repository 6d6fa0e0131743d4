package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.register.ProfileActivity
import com.velrito.qchat.register.RegisterActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.time.Duration

/** Drives the app as a user would, from the launcher on; for the tests of every area. */
object AppFlow {

    /**
     * EventBus's main-thread poster outlives the looper reset between tests; a message the reset dropped
     * leaves it waiting for good, so a test class that gets events from background threads clears it first.
     */
    fun resetEventBus() {
        val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(EventBus.getDefault()) ?: return
        val queue = poster.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(poster)
        val poll = queue.javaClass.getDeclaredMethod("poll").apply { isAccessible = true }
        while (poll.invoke(queue) != null) continue
        poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
    }

    /** Runs the main looper until [done] holds (background work such as HTTP calls posts back to it). */
    fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // The app's own delays (postDelayed, timers) run on the looper's clock, so it moves on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** Builds and shows the activity that [from] started last, which must be of class [cls]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        waitFor("${cls.simpleName} to start") {
            intent = intent ?: shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        assertEquals("$intent", cls.name, intent!!.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The launcher activity from the manifest, with the permissions SplashActivity asks for granted. */
    fun launch(): Activity {
        ShadowLog.stream = System.out
        // Robolectric's native graphics look up the NIO buffer classes once, on the first thread that hands one over,
        // and abort the JVM if that lookup fails there (seen on an image-loading thread): do it on the main thread first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(launcher, launch).setup().get()
    }

    /** Enters the phone number and the SMS code the app shows, as the register screen asks. */
    fun logIn(register: RegisterActivity, phone: String) {
        ShadowToast.reset()
        Screens.idle()
        register.findViewById<EditText>(R.id.edit_number).setText("${phone.substring(0, 3)} ${phone.substring(3, 7)} ${phone.substring(7)}")
        register.findViewById<TextView>(R.id.btn_send).performClick()
        waitFor("the SMS code") { ShadowToast.getTextOfLatestToast()?.matches(Regex("\\d{4}")) == true }
        register.findViewById<EditText>(R.id.edit_code).setText(ShadowToast.getTextOfLatestToast())
        register.findViewById<TextView>(R.id.btn_send).performClick()
    }

    /** From the launcher: registers [phone] as a new account named [name] and returns the main screen. */
    fun registerNewAccount(phone: String, name: String): MainActivity {
        val register = next(launch(), RegisterActivity::class.java)
        logIn(register, phone)
        val profile = next(register, ProfileActivity::class.java)
        profile.findViewById<EditText>(R.id.et_user_name).setText(name)
        profile.findViewById<TextView>(R.id.btn_ok).performClick()
        return next(profile, MainActivity::class.java).also { socketOpen() }
    }

    /** Waits for the app's WebSocket, which opens after the device check; what is sent before it opens is lost. */
    fun socketOpen() = waitFor("the socket open") { NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN }
}

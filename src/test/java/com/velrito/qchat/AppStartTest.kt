package com.velrito.qchat

import android.view.View
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.QChatServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the replacement server on 127.0.0.1 (its setting points the app's hosts at it), then
 * QChatApplication from the manifest and the manifest's launcher as a phone opens it, with the
 * permissions SplashActivity asks for granted; each screen reached is drawn to target/screenshots.
 * `mvn -B test -Dtest=AppStartTest` runs it alone (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    @Test
    fun launcherReachesRegisterScreen() {
        val server = QChatServer.start()
        try {
            assertTrue(RuntimeEnvironment.getApplication() is QChatApplication)
            val splash = AppFlow.launch()
            Screens.shot(splash, "1-splash")
            val register = AppFlow.next(splash, RegisterActivity::class.java)
            Screens.idle()
            Screens.shot(register, "2-register")
            assertTrue(register.findViewById<View>(R.id.edit_number).isShown)
        } finally {
            server.close()
        }
    }
}

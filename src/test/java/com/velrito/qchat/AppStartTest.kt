package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.view.View
import com.velrito.qchat.register.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: QChatApplication from the manifest, then the manifest's launcher as a phone opens it,
 * with the permissions SplashActivity asks for granted; each screen reached is drawn to
 * target/screenshots. `mvn test -Dtest=AppStartTest` runs it alone (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    @Test
    fun launcherReachesRegisterScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is QChatApplication)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        Screens.idle()
        Screens.shot(splash, "1-splash")

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        val register = Robolectric.buildActivity(RegisterActivity::class.java, next).setup().get()
        Screens.idle()
        Screens.shot(register, "2-register")
        val phone = register.findViewById<View>(R.id.edit_number)
        assertTrue(phone.isShown)
    }

}

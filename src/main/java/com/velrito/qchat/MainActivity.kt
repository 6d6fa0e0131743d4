/*
 * Main screen that hosts tab fragments in one container and, on first launch, reveals the UI
 * through a welcome animation. onCreate draws behind a transparent light status bar, registers the
 * push handler, shows the tab named by EXTRA_SHOW_FRAGMENT (else the friend tab) and wires the tab
 * bar. It then defers playAnim until the decor view runs its posted tasks. showFragment hides the current fragment, adds or re-shows the target by tag, and
 * remembers which one is visible.
 */
package com.velrito.qchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.velrito.push.QchatPushAgent
import com.velrito.qchat.account.AccountFragment2
import com.velrito.qchat.circle.CircleFragment
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.friend.FriendFragment
import com.velrito.qchat.photo.MultiSelectMediaActivity
import com.velrito.qchat.voiceimg.VoiceimgFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    /**
     * Null before the first showFragment call, which then hides any tab fragment restored after
     * recreation.
     */
    private var currentFragmentTag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.TRANSPARENT
        QchatPushAgent.INSTANCE.setPushInterface(PushInterfaceImpl())
        showFragment(intent.getStringExtra(EXTRA_SHOW_FRAGMENT) ?: "FriendFragment")
        tab_friend.setOnClickListener { showFragment("FriendFragment") }
        tab_circle.setOnClickListener { showFragment("CircleFragment") }
        tab_voiceimg.setOnClickListener { showFragment("VoiceimgFragment") }
        tab_account.setOnClickListener { showFragment("AccountFragment2") }
        create_voiceimg.setOnClickListener { MultiSelectMediaActivity.launch(this, EVENT_CREATE_VOICEIMG) }

        // Posted so the animation starts only once the decor view is attached and handling its
        // message queue.
        window.decorView.post(object : Runnable {
            override fun run() {
                playAnim()
                window.decorView.removeCallbacks(this)
            }
        })
    }

    /**
     * Callers reuse the running instance (CLEAR_TOP + SINGLE_TOP) and name the tab to show.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra(EXTRA_SHOW_FRAGMENT)?.let { showFragment(it) }
    }

    private fun playAnim() {
        if (QChatApplication.INSTANCE.playWelcome) {
            // Cleared before animating, so any later creation of this activity skips straight to
            // hiding the welcome layout.
            QChatApplication.INSTANCE.playWelcome = false
            // Given a single value, ObjectAnimator reads the start from getRadius and animates
            // setRadius up to the screen height.
            val animator = ObjectAnimator.ofFloat(findViewById<View>(R.id.rotate), "radius",
                    DeviceUtils.height.toFloat())
            animator.duration = 800
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    findViewById<ImageView>(R.id.logo).visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    findViewById<RelativeLayout>(R.id.welcome_layout).visibility = View.GONE
                }
            })
            animator.start()
        } else {
            findViewById<RelativeLayout>(R.id.welcome_layout).visibility = View.GONE
        }
    }

    private fun showFragment(fragmentTag: String) {
        // Selecting the tab that is already visible does nothing.
        if (currentFragmentTag == fragmentTag) return

        var transaction = supportFragmentManager.beginTransaction()
        val currentFragment = supportFragmentManager.findFragmentByTag(currentFragmentTag)
        if (null != currentFragment) {
            transaction.hide(currentFragment)
        } else {
            // After recreation the restored fragments are still present, so hide any other tab.
            supportFragmentManager.fragments.orEmpty().filterNotNull()
                    .filter { it.id == R.id.container && it.tag != fragmentTag }
                    .forEach { transaction.hide(it) }
        }

        // Fragments are created once and afterwards only hidden and shown, so each keeps its state
        // across tab switches.
        var fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (null == fragment) {
            fragment = when (fragmentTag) {
                "FriendFragment" -> FriendFragment.newInstance()
                "CircleFragment" -> CircleFragment.newInstance()
                "VoiceimgFragment" -> VoiceimgFragment.newInstance()
                "AccountFragment2" -> AccountFragment2.newInstance()
                else -> null
            }
            transaction.add(R.id.container, fragment!!, fragmentTag)
        } else {
            transaction.show(fragment)
        }
        // commit only schedules the transaction, while the tag is updated now so that the next
        // call hides this fragment.
        transaction.commit()
        currentFragmentTag = fragmentTag
        // The tab bar marks the shown tab, and only that one (res/color/tab_text.xml).
        tab_friend.isSelected = fragmentTag == "FriendFragment"
        tab_circle.isSelected = fragmentTag == "CircleFragment"
        tab_voiceimg.isSelected = fragmentTag == "VoiceimgFragment"
        tab_account.isSelected = fragmentTag == "AccountFragment2"
    }

    companion object {
        const val EVENT_CREATE_VOICEIMG = "event_create_voiceimg"

        const val EXTRA_SHOW_FRAGMENT = "extra_show_fragment"
    }
}

/*
 * Hosts a call screen and chooses its first fragment from the client's session status when
 * created: an incoming call shows the answer/refuse screen, an outgoing call shows the audio or
 * video screen, and any other status closes the activity. Status changes from the client are moved
 * to the UI thread. They either swap the incoming screen for a media screen on CONNECTING, or
 * start and stop a one-second duration timer and pass the status on to the media fragments. The
 * activity closes when an "event_rtc_completed" event arrives on EventBus. onDestroy stops the
 * timer, unregisters from EventBus and releases the blur helper.
 */
package com.velrito.qchat.chat

import android.os.Bundle
import android.support.v4.app.Fragment
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.BlurActivityHelper
import com.velrito.qchat.manager.account.rtcManager
import com.velrito.qchat.manager.rtc.RTCClient
import com.velrito.qchat.manager.rtc.RTCSessionStatus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RTCChatActivity : BaseActivity() {
    private var client: RTCClient? = null
    private var incomingFragment: RTCIncomingFragment? = null
    private var audioFragment: RTCAudioFragment? = null
    private var videoFragment: RTCVideoFragment? = null
    /**
     * Tag of the fragment now on screen, empty until the first showFragment; it both suppresses
     * re-showing and decides how onStatusChanged routes a status.
     */
    private var fragmentTag = ""
    /**
     * Subscription of the running duration timer, null until the first CONNECTED status.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored from the saved state: they get their client only through
        // newInstance, and the one to show is chosen below from the client's status.
        super.onCreate(null)
        setContentView(R.layout.activity_rtc_chat)

        client = rtcManager.client
        // runOnUiThread makes the fragment transactions and fragment updates in onStatusChanged
        // run on the main thread, whichever thread the client calls from.
        client?.listenSessionStatus = {
            runOnUiThread { onStatusChanged(it) }
        }

        // A null client also lands in the else branch and finishes.
        when (client?.sessionStatus) {
            RTCSessionStatus.INCOMING -> {
                incomingFragment = RTCIncomingFragment.newInstance(client!!)
                showFragment(incomingFragment!!, RTCIncomingFragment.TAG)
            }
            RTCSessionStatus.CALLING -> {
                // media type 0 is audio, 1 is video
                when (client?.mediaType) {
                    // A mediaType other than 0 or 1 shows no fragment and does not finish.
                    0 -> {
                        audioFragment = RTCAudioFragment.newInstance(client!!)
                        showFragment(audioFragment!!, "RTCAudioFragment")
                    }
                    1 -> {
                        videoFragment = RTCVideoFragment.newInstance(client!!)
                        showFragment(videoFragment!!, "RTCVideoFragment")
                    }
                }
            }
            else -> finish()
        }

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        client?.listenSessionStatus = { }
        stopTimer()
        EventBus.getDefault().unregister(this)
        BlurActivityHelper.release()
    }

    override fun onBackPressed() {
        // back press is ignored while a call is shown
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == "event_rtc_completed") {
            finish()
        }
    }

    private fun showFragment(fragment: Fragment, tag: String) {
        // Repeating the current tag returns early, so a repeated status never replaces the
        // fragment again.
        if (fragmentTag == tag) {
            return
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, fragment, tag)
            commit()
        }

        fragmentTag = tag
    }

    private fun onStatusChanged(status: RTCSessionStatus) {
        // While the incoming screen is shown, only CONNECTING is acted on; once a media fragment
        // is shown its tag sends every later status to the else branch.
        when (fragmentTag) {
            RTCIncomingFragment.TAG -> when (status) {
                RTCSessionStatus.CONNECTING -> when (client?.mediaType) {
                    0 -> {
                        // Reuses an existing fragment so its state is kept.
                        if (audioFragment == null) {
                            audioFragment = RTCAudioFragment.newInstance(client!!)
                        }
                        showFragment(audioFragment!!, "RTCAudioFragment")
                    }
                    1 -> {
                        if (videoFragment == null) {
                            videoFragment = RTCVideoFragment.newInstance(client!!)
                        }
                        showFragment(videoFragment!!, "RTCVideoFragment")
                    }
                }
                else -> {}
            }
            else -> {
                when (status) {
                    RTCSessionStatus.CONNECTED -> startTimer()
                    RTCSessionStatus.DISCONNECTED -> stopTimer()
                    RTCSessionStatus.CLOSED -> stopTimer()
                    else -> { }
                }

                // Only fragments already created get the status; the other is null and skipped.
                audioFragment?.setSessionStatus(status)
                videoFragment?.setSessionStatus(status)
            }
        }
    }

    private fun startTimer() {
        // interval(0, 1, SECONDS) emits 0 at once, then 1, 2, … each second, so 65 seconds after
        // CONNECTED both fragments get 65.
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    audioFragment?.setDuration(it.toInt())
                    videoFragment?.setDuration(it.toInt())
                }
    }

    private fun stopTimer() {
        // Disposes the subscription if there is one; the field is not cleared.
        disposable?.dispose()
    }
}

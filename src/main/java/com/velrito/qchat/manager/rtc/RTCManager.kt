package com.velrito.qchat.manager.rtc

import android.Manifest
import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.Event
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.websocket.sendRTC
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Several Rx subscriptions below keep no Disposable, so the lint check for unused results is
 * silenced for the whole class.
 */
@SuppressLint("CheckResult")
class RTCManager(private val id: String) : RTCClientDelegate {

    private val turns: List<RTCServer> by lazy {
        listOf(RTCServer("turn:turn.example?transport=udp", "TURN_USERNAME_PLACEHOLDER", "TURN_PASSWORD_PLACEHOLDER"))
    }
    var client: RTCClient? = null
    var eglBase: EglBase? = null

    private var disposable: Disposable? = null

    init {
        // Registration happens on construction, so deinit must run or the bus keeps this instance
        // alive.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        client?.hangUpRTC()
        disposable?.dispose()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "RTC" -> {
                // Unchecked cast; a payload that is not a List ends handling silently.
                val list = event.obj1 as? List<RTCPackage> ?: return
                list.forEach {
                    // Type 1 carries an sdp, 2 carries ICE candidates, 3 ends the session with a
                    // reason.
                    when (it.type) {
                        1 -> {
                            // An sdp with no active client starts a new incoming call.
                            if (client == null) {
                                incomingRTC(it)
                            } else {
                                if (client?.sessionId == it.id) { //update sdp
                                    client?.setRemote(it)
                                } else {//other session
                                    // A second caller while busy is answered with end reason 3 and
                                    // the current call is left untouched.
                                    sendRefuse(RTCPackage.createForEnd(3, it, null))
                                }
                            }
                        }
                        // Candidates for another or stale session are dropped; a type 2 package
                        // without candidates throws.
                        2 -> if (client?.sessionId == it.id) client?.add(it.candidates!!)
                        3 -> if (client?.sessionId == it.id) it.reason?.apply { stopSession(this) }
                    }
                }
            }
        }
    }

    fun callRTC(activity: AppCompatActivity, toId: String, rtcType: Int) {
        if (!NetworkWatcher.INSTANCE.networkStatus) {
            Toast.makeText(QChatApplication.INSTANCE, "当前网络不可用，无法通话", Toast.LENGTH_SHORT).show()
            return
        }
        // Type 1 matches RTCMediaType.VIDEO; any other value is treated as audio and asks only for
        // the microphone.
        if (rtcType == 1) {//Video
            RxPermissions(activity).request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    .subscribe {
                        if (it) {
                            callRTC(toId, rtcType)
                        } else {
                            activity.alert("请打开相机和麦克风权限", "提示") {
                                positiveButton("确定") {}
                            }.show()
                        }
                    }
        } else {//Audio
            RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO)
                    .subscribe {
                        if (it) {
                            callRTC(toId, rtcType)
                        } else {
                            activity.alert("请打开麦克风权限", "提示") {
                                positiveButton("确定") {}
                            }.show()
                        }
                    }
        }
    }

    /**
     * Order matters: the client must be set up before the timeout starts and before listeners are
     * told, and startRTC runs last.
     */
    private fun callRTC(toId: String, rtcType: Int) {
        eglBase = EglBase.create()
        client = RTCClient(rtcType, turns, eglBase!!, this)
        client!!.setup(id, toId)
        enableTimeout()
        EventBus.getDefault().post(Event(EVENT_RTC_INCOMING, client!!.mediaType))
        client!!.startRTC()
    }

    fun stopRTC(client: RTCClient) {
        // Requests from a client that is no longer current are ignored, so a late tap on an old
        // call cannot end the new one.
        if (this.client != client) return//not the same call
        // The peer is only notified while the call is still being set up; a connected call ends
        // through the normal hang-up.
        if (client.sessionStatus == RTCSessionStatus.CALLING || client.sessionStatus == RTCSessionStatus.CONNECTING) sendRefuse(RTCPackage.createForEnd(1, null, client))
        stopSession(0)
    }

    private fun incomingRTC(pkg: RTCPackage) {
        // An offer 60 s old or older is not rung; it is reported as completed straight away from
        // the package.
        if (pkg.createdTime + (60 * 1000) <= System.currentTimeMillis()) {//timeup already
            createResult(pkg)
            return
        }

        eglBase = EglBase.create()
        client = RTCClient(pkg.mediaType, turns, eglBase!!, this)
        client!!.setup(pkg)
        enableTimeout()
        EventBus.getDefault().post(Event(EVENT_RTC_INCOMING, client!!.mediaType))
    }

    fun answerRTC(client: RTCClient) {
        if (this.client != client) return//not the same call
        client.answerRTC()
    }

    fun refuseRTC(client: RTCClient) {
        if (this.client != client) return//not the same call
        sendRefuse(RTCPackage.createForEnd(2, null, client))
        stopSession(0)
    }

    private fun enableTimeout() {
        // Any earlier timer is cancelled first so at most one 60 s timeout is pending.
        disableTimeout()
        disposable = Observable.just(0)
                .delay(60, TimeUnit.SECONDS)
                .subscribe {
                    timeup()
                }
    }

    private fun disableTimeout() {
        disposable?.dispose()
    }

    private fun timeup() {
        client?.apply {
            // The timeout only ends calls that never reached a connected state, with reason 4.
            if (sessionStatus == RTCSessionStatus.CALLING || sessionStatus == RTCSessionStatus.INCOMING || sessionStatus == RTCSessionStatus.CONNECTING) {
                stopSession(4)
            }
        }
    }

    /**
     * Reasons used here: 0 normal end, 4 timed out, 5 failure.
     */
    private fun stopSession(reason: Int) {
        client?.let {
            it.hangUpRTC(reason)
            // The result must be posted before client is cleared, since createResult reads client.
            createResult(reason)
            client = null
            disableTimeout()
        }
    }

    private fun createResult(reason: Int) {
        client?.let {
            val result = RTCResult(it, reason)
            EventBus.getDefault().post(Event(EVENT_RTC_COMPLETED, result))
        }
    }

    private fun createResult(pkg: RTCPackage) {
        val result = RTCResult(pkg)
        EventBus.getDefault().post(Event(EVENT_RTC_COMPLETED, result))
    }

    private fun sendRefuse(pkg: RTCPackage?) {
        pkg?.run {
            socketProvider.sendRTC(this) { code, arg ->

            }
        }
    }

    //client delegate
    override fun rtcClient(client: RTCClient, sdp: SessionDescription) {
        val container = RTCDescriptionContainer(sdp)
        val pkg = RTCPackage.createForSdp(container, client)
        socketProvider.sendRTC(pkg) { code, arg ->

        }
    }

    override fun rtcClient(client: RTCClient, candidates: List<IceCandidate>) {
        val containers = mutableListOf<RTCCandidateContainer>()
        candidates.forEach {
            containers.add(RTCCandidateContainer(it))
        }
        val pkg = RTCPackage.createForCandidates(containers, client)
        socketProvider.sendRTC(pkg) { code, arg ->

        }
    }

    override fun rtcClient(client: RTCClient, error: RTCErrorCode) {

        when (error) {
            RTCErrorCode.VIDEO_CREATE_FAILED -> {
                // The toast and teardown are delayed 1 s and moved to the main thread because the
                // error may arrive on a WebRTC thread.
                Observable.just(0)
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            Toast.makeText(QChatApplication.INSTANCE, "打开摄像头失败，请确定您是否打开相机权限", Toast.LENGTH_SHORT).show()
                            stopSession(5)
                        }
            }
            else -> {}
        }
    }

    override fun rtcClient(client: RTCClient, status: RTCSessionStatus) {
        // FAILED ends with reason 5; CLOSED and DISCONNECTED end normally with reason 0.
        if (status == RTCSessionStatus.FAILED) {
            stopSession(5)
        } else if (status == RTCSessionStatus.CLOSED || status == RTCSessionStatus.DISCONNECTED) {
            stopSession(0)
        }
    }

    override fun rtcClient(client: RTCClient, sPackets: Int, rPackets: Int, delay: Int) {

    }

    companion object {
        const val EVENT_RTC_COMPLETED = "event_rtc_completed"
        const val EVENT_RTC_INCOMING = "event_rtc_incoming"
    }
}

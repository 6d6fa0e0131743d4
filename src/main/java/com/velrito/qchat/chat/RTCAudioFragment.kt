/*
 * Shows the screen for an audio call handled by an RTCClient. The client must be supplied through
 * newInstance() before the view is created, because onViewCreated() reads it at once. The screen
 * fills in a blurred background and the peer's avatar and name, and it connects the mute, speaker
 * and hang-up controls to the client and rtcManager. Through RTCFragmentDelegate,
 * setSessionStatus() and setDuration() receive status changes and elapsed seconds and update the
 * state label and the visibility of the controls.
 */
package com.velrito.qchat.chat

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.chat.cpt.RTCWaveView
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.requireView
import com.velrito.qchat.common.toDuration
import com.velrito.qchat.common.util.BlurActivityHelper
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.rtcManager
import com.velrito.qchat.manager.rtc.RTCClient
import com.velrito.qchat.manager.rtc.RTCSessionStatus

class RTCAudioFragment : Fragment(), RTCFragmentDelegate, View.OnClickListener {
    /**
     * Assigned only in newInstance().
     */
    private lateinit var client: RTCClient
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rtc_audio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The background is set only when the helper holds a bitmap.
        BlurActivityHelper.bitmap?.run { requireView().findViewById<ImageView>(R.id.background).setImageBitmap(this) }
        // On an outgoing call (CALLING), the screen shows the responder. In every other status it
        // shows the originator.
        FriendLoader().load(if (client.sessionStatus == RTCSessionStatus.CALLING) {
            client.responder
        } else {
            client.originator
        }) { friend ->
            requireView().findViewById<RoundedImageView>(R.id.avatar).run { loadForAvatar(friend.avatar) }
            requireView().findViewById<TextView>(R.id.name).text = friend.displayName
        }
        requireView().findViewById<TextView>(R.id.mute).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.speaker).setOnClickListener(this)
        requireView().findViewById<LargeButton>(R.id.refuse).setOnClickListener(this)
        // Applying the current status right away lets the screen reflect a status reached before
        // the view existed.
        setSessionStatus(client.sessionStatus)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.mute -> {
                client.switchMute()
            }
            R.id.speaker -> {
                client.switchSpeaker()
            }
            R.id.refuse -> {
                // Hang-up goes through rtcManager with this client rather than through the client
                // itself.
                rtcManager.stopRTC(client)
            }
        }
    }

    /**
     * Every status sets the state label. Only CALLING hides mute and speaker, and only CONNECTED
     * shows them again and hides the wave. All other statuses leave visibility as it was.
     */
    override fun setSessionStatus(status: RTCSessionStatus) {
        when (status) {
            RTCSessionStatus.STANDBY -> {
                requireView().findViewById<TextView>(R.id.state).text = "STANDBY"
            }
            RTCSessionStatus.CALLING -> {
                requireView().findViewById<TextView>(R.id.state).text = "正在呼叫..."
                requireView().findViewById<TextView>(R.id.mute).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.speaker).visibility = View.GONE
            }
            RTCSessionStatus.INCOMING -> {
                requireView().findViewById<TextView>(R.id.state).text = "INCOMING"
            }
            RTCSessionStatus.CONNECTING -> {
                requireView().findViewById<TextView>(R.id.state).text = "连接中..."
            }
            RTCSessionStatus.CONNECTED -> {
                // This initial text stays until the first setDuration() call replaces it.
                requireView().findViewById<TextView>(R.id.state).text = "00:00"
                requireView().findViewById<RTCWaveView>(R.id.wave).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.mute).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.speaker).visibility = View.VISIBLE
            }
            RTCSessionStatus.CLOSED -> {
                requireView().findViewById<TextView>(R.id.state).text = "已挂断"
            }
            RTCSessionStatus.DISCONNECTED -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方已挂断"
            }
            RTCSessionStatus.FAILED -> {
                requireView().findViewById<TextView>(R.id.state).text = "连接失败"
            }
            RTCSessionStatus.REFUSE -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方已拒绝"
            }
            RTCSessionStatus.BUSY -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方正在通话中，请稍后再拨"
            }
            RTCSessionStatus.TIMEOUT -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方正忙，无人接听"
            }
        }
    }

    override fun setDuration(seconds: Int) {
        // Seconds are multiplied by a Long to give milliseconds for toDuration(). For example, 65
        // becomes 65000.
        requireView().findViewById<TextView>(R.id.state).text = (seconds * 1000L).toDuration()
    }

    companion object {
        const val TAG = "RTCAudioFragment"
        /**
         * Assigns the lateinit client, which onViewCreated() needs.
         */
        fun newInstance(client: RTCClient): RTCAudioFragment {
            val f = RTCAudioFragment()
            f.client = client
            return f
        }
    }
}

/*
 * Shows an incoming call and lets the user refuse or answer it. The background is a blurred bitmap
 * from BlurActivityHelper when one exists. The caller's avatar and name are loaded by originator,
 * and a text says whether the call is voice or video. The client is set only through newInstance
 * and must be present before the view is created. The buttons only hand the client to rtcManager;
 * the hosting activity's status handling replaces this screen.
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
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.util.BlurActivityHelper
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.rtcManager
import com.velrito.qchat.manager.rtc.RTCClient

class RTCIncomingFragment : Fragment() {
    /**
     * Set only in newInstance; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var client: RTCClient

    companion object {
        /**
         * Also the fragment tag RTCChatActivity compares against when routing status changes.
         */
        const val TAG = "RTCIncomingFragment"

        fun newInstance(client: RTCClient): RTCIncomingFragment {
            val fragment = RTCIncomingFragment()
            fragment.client = client
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rtc_incoming, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a bitmap the layout's own background stays.
        BlurActivityHelper.bitmap?.also {
            view.findViewById<ImageView>(R.id.background).setImageBitmap(it)
        }

        // The callback gets the friend record whose avatar and displayName fill the header.
        FriendLoader().load(client.originator) {
            view.findViewById<RoundedImageView>(R.id.avatar).loadForAvatar(it.avatar)
            view.findViewById<TextView>(R.id.name).text = it.displayName
        }

        // media type 1 is video, anything else is voice
        view.findViewById<TextView>(R.id.incoming).text =
                "邀请您${if (client.mediaType == 1) "视频" else "语音"}通话"

        // Refusing does not close the screen here; the activity finishes on its completed event or
        // a status change.
        view.findViewById<LargeButton>(R.id.refuse).setOnClickListener {
            rtcManager.refuseRTC(client)
        }

        view.findViewById<LargeButton>(R.id.answer).setOnClickListener {
            rtcManager.answerRTC(client)
        }
    }
}

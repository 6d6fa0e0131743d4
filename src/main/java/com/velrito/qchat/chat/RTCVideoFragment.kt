/*
 * Shows a video call screen with two WebRTC renderers: it loads the other party's avatar and name,
 * sets up the renderers with the shared EGL context from rtcManager, and registers them with the
 * client through setVideoSink. The session reports progress through setSessionStatus and
 * setDuration, which both write to the same state label. localLargeRenderer records which way the
 * two renderers are assigned; tapping the small renderer flips it and registers both renderers
 * again. The small renderer can also be dragged, and on release it snaps to a side edge.
 */
package com.velrito.qchat.chat

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.toDuration
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.rtcManager
import com.velrito.qchat.manager.rtc.RTCClient
import com.velrito.qchat.manager.rtc.RTCSessionStatus
import kotlin.math.abs
import org.jetbrains.anko.dip
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class RTCVideoFragment : Fragment(), RTCFragmentDelegate, View.OnClickListener {

    companion object {
        const val TAG = "RTCVideoFragment"
        /**
         * client is set only here, so the fragment must be created through newInstance before its
         * view exists; otherwise the first read of client in onViewCreated throws
         * UninitializedPropertyAccessException.
         */
        fun newInstance(client: RTCClient): RTCVideoFragment {
            val fragment = RTCVideoFragment()
            fragment.client = client
            return fragment
        }
    }

    private lateinit var client: com.velrito.qchat.manager.rtc.RTCClient
    /**
     * While false, the large renderer is registered with true and the small one with false once
     * connected; each tap on the small renderer swaps the two flags.
     */
    private var localLargeRenderer = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rtc_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show the other party: the callee when calling out, the caller otherwise
        val user = if(client.sessionStatus == RTCSessionStatus.CALLING)
            client.responder else client.originator
        // The callback finds the avatar and name views again through the fragment's view rather
        // than the view passed to onViewCreated.
        FriendLoader().load(user) {
            this@RTCVideoFragment.view!!.findViewById<RoundedImageView>(R.id.avatar).loadForAvatar(it.avatar)
            this@RTCVideoFragment.view!!.findViewById<TextView>(R.id.name).text = it.displayName
        }

        // Only the large renderer is set up here; the small renderer is initialised in the
        // CONNECTED branch, and both are released in onDestroyView.
        view.findViewById<SurfaceViewRenderer>(R.id.large_renderer).init(rtcManager.eglBase!!.eglBaseContext, null)
        view.findViewById<SurfaceViewRenderer>(R.id.large_renderer).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        view.findViewById<SurfaceViewRenderer>(R.id.large_renderer).setEnableHardwareScaler (false)
        view.findViewById<SurfaceViewRenderer>(R.id.small_renderer).setOnClickListener(this)
        view.findViewById<SurfaceViewRenderer>(R.id.small_renderer).setOnTouchListener(RendererTouchListener())
        view.findViewById<SurfaceViewRenderer>(R.id.small_renderer).setZOrderMediaOverlay(true)
        view.findViewById<ImageView>(R.id.front).setOnClickListener(this)
        view.findViewById<TextView>(R.id.mute).setOnClickListener(this)
        view.findViewById<TextView>(R.id.speaker).setOnClickListener(this)
        view.findViewById<LargeButton>(R.id.refuse).setOnClickListener(this)

        // Before the call connects, only the large renderer has a sink, registered with false; the
        // CONNECTED branch registers it again with !localLargeRenderer.
        client.setVideoSink(view.findViewById<SurfaceViewRenderer>(R.id.large_renderer), false)
        // The current status is applied at once, so a session that is already past CALLING gets
        // the right label and button visibility.
        setSessionStatus(client.sessionStatus)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view!!.findViewById<SurfaceViewRenderer>(R.id.large_renderer).release()
        view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer).release()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.front -> client.switchCamera()
            R.id.mute -> client.switchMute()
            R.id.speaker -> client.switchSpeaker()
            R.id.refuse -> rtcManager.stopRTC(client)
            // This branch runs only when the touch listener did not consume the gesture, which
            // means the finger stayed within the slop. From the default, a tap makes
            // localLargeRenderer true, so the large renderer gets false and the small renderer
            // gets true.
            R.id.small_renderer -> {
                localLargeRenderer = !localLargeRenderer
                client.setVideoSink(view!!.findViewById<SurfaceViewRenderer>(R.id.large_renderer), !localLargeRenderer)
                client.setVideoSink(view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer), localLargeRenderer)
            }
        }
    }

    /**
     * Each status only sets the state label, except CALLING and CONNECTED: CALLING hides mute and
     * speaker, and CONNECTED shows them again and prepares the small renderer.
     */
    override fun setSessionStatus(status: RTCSessionStatus) {
        when(status) {
            RTCSessionStatus.STANDBY -> view!!.findViewById<TextView>(R.id.state).text = "STANDBY"
            RTCSessionStatus.CALLING -> {
                view!!.findViewById<TextView>(R.id.state).text = "正在呼叫..."
                view!!.findViewById<TextView>(R.id.mute).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.speaker).visibility = View.GONE
            }
            RTCSessionStatus.INCOMING -> view!!.findViewById<TextView>(R.id.state).text = "INCOMING"
            RTCSessionStatus.CONNECTING -> view!!.findViewById<TextView>(R.id.state).text = "连接中..."
            RTCSessionStatus.CONNECTED -> {
                // This placeholder stays until the first setDuration call replaces it.
                view!!.findViewById<TextView>(R.id.state).text = "00:00"
                view!!.findViewById<TextView>(R.id.mute).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.speaker).visibility = View.VISIBLE
                view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer).visibility = View.VISIBLE
                // The small renderer is initialised each time a CONNECTED status is delivered, not
                // once per view.
                view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer).init(rtcManager.eglBase!!.eglBaseContext, null)
                view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer).setEnableHardwareScaler (false)

                client.setVideoSink(view!!.findViewById<SurfaceViewRenderer>(R.id.large_renderer), !localLargeRenderer)
                client.setVideoSink(view!!.findViewById<SurfaceViewRenderer>(R.id.small_renderer), localLargeRenderer)
            }
            RTCSessionStatus.CLOSED -> view!!.findViewById<TextView>(R.id.state).text = "已挂断"
            RTCSessionStatus.DISCONNECTED -> view!!.findViewById<TextView>(R.id.state).text = "对方已挂断"
            RTCSessionStatus.FAILED -> view!!.findViewById<TextView>(R.id.state).text = "连接失败"
            RTCSessionStatus.REFUSE -> view!!.findViewById<TextView>(R.id.state).text = "对方已拒绝"
            RTCSessionStatus.BUSY -> view!!.findViewById<TextView>(R.id.state).text = "对方正在通话中，请稍后再拨"
            RTCSessionStatus.TIMEOUT -> view!!.findViewById<TextView>(R.id.state).text = "对方正忙，无人接听"
        }
    }

    override fun setDuration(seconds: Int) {
        // Seconds are turned into milliseconds before formatting; for example, 65 becomes 65000L.
        view!!.findViewById<TextView>(R.id.state).text = (seconds * 1000L).toDuration()
    }

    private inner class RendererTouchListener : View.OnTouchListener {

        private var dragging = false
        private var initialX = 0f
        private var initialY = 0f
        private var lastX = 0f
        private var lastY = 0f
        /**
         * This is read when the listener is built in onViewCreated, while the fragment is
         * attached.
         */
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        /**
         * This is the 12 dp edge margin in pixels, or 0 when there is no context.
         */
        private var limitPadding = context?.dip(12)?.toFloat() ?: 0f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when(e.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = e.rawX
                    initialY = e.rawY
                    lastX = e.rawX
                    lastY = e.rawY
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // The offset is measured from the down point, so the slop applies to the total
                    // travel. Once past it, the view moves only by the step since the last event.
                    // With a slop of 8 and a down at x=100, a move to 105 does nothing; a move to
                    // 110 gives dx=10 and shifts the view by 5.
                    var dx = e.rawX - initialX
                    var dy = e.rawY - initialY
                    if (abs(dx) > slop || abs(dy) > slop) {
                        dragging = true
                        v.x += e.rawX - lastX
                        v.y += e.rawY - lastY
                    }
                    // last is updated on every move, even below the slop, so the view does not
                    // jump when dragging starts.
                    lastX = e.rawX
                    lastY = e.rawY
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Snap to the nearer side edge and keep the view inside the parent's padding
                    val parent = v.parent as ViewGroup
                    // The view's centre is compared with the parent's centre. With a parent 1080
                    // wide and a view 300 wide at x=500, the centre is 650, which is more than
                    // 540, so the view snaps to 780 minus limitPadding.
                    if (v.x + v.width / 2 > parent.width / 2) {
                        v.animate().x(parent.width - v.width - limitPadding).setDuration(200)
                    } else {
                        v.animate().x(limitPadding).setDuration(200)
                    }
                    // The x and y targets go to the same ViewPropertyAnimator, so they animate
                    // together over 200 ms. The vertical bounds are checked against y at release.
                    if (v.y < limitPadding) {
                        v.animate().y(limitPadding).setDuration(200)
                    }
                    if (v.y + v.height > parent.height - limitPadding) {
                        v.animate().y(parent.height - v.height - limitPadding).setDuration(200)
                    }
                }
            }
            // Consume the event only while dragging so that a tap still reaches onClick
            return dragging
        }
    }
}

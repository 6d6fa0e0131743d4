/*
 * Shows the account's circles as a list and keeps each row current. onCreate builds the adapter,
 * wiring its two callbacks to the voice recorder popup and the image/video viewer. onViewCreated
 * attaches the adapter, fills it with the sorted circles, then fetches the newest moments. While
 * the view exists, EventBus events redraw rows, reload the order, send voice recorded for a
 * circle, and answer the viewer's request for where a thumbnail sits on screen.
 */
package com.velrito.qchat.circle

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.ui.activity.GlobalSearchActivity
import com.velrito.qchat.voice.AudioPlayer
import com.velrito.qchat.voice.PopupRecordVoiceBean
import com.velrito.qchat.voice.model.VoiceModel
import com.velrito.qchat.voice.ui.VoicePopupWindow
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import kotlinx.android.synthetic.main.fragment_circle.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert

@SuppressLint("CheckResult")
class CircleFragment : Fragment(), TitleBar.OnTitleButtonClickListener {

    /**
     * Built in onCreate with this fragment, before any recorder toggle can ask for the microphone.
     */
    private lateinit var rxPermissions: RxPermissions

    /**
     * Lazy, so it is built on first toggle, when the list has been measured: a 1080 px wide list
     * gives a popup 810 px wide.
     */
    private val popupRecorder by lazy {
        VoicePopupWindow(
            context!!,
            (view!!.list.measuredWidth * 0.75).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private lateinit var sessionAdapter: CircleSessionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
        // The first callback passes a row's view, circle and flag to toggleRecorder; the second
        // passes a tapped moment and its media position to sharingElement.
        sessionAdapter = CircleSessionAdapter({ view, circle, flag ->
            toggleRecorder(view, PopupRecordVoiceBean.newInstance(circle), flag)
        }, { view, moment, position ->
            sharingElement(view, moment, position)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_circle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered here and unregistered in onDestroyView, so events are handled only while a
        // view exists.
        EventBus.getDefault().register(this)
        view.title_bar.setOnTitleButtonClickListener(this)
        view.list.apply {
            layoutManager = LinearLayoutManager(context)
            // With no animator, notifyItemChanged redraws a row in place without a change
            // animation.
            itemAnimator = null
            adapter = sessionAdapter
        }

        view.refresh_layout.setOnRefreshListener { refreshCircles() }

        // Must run before refreshCircles, whose empty check reads the items loaded here.
        reloadCircles()

        refreshCircles()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    override fun onTitleLeftClick(v: View) {
        GlobalSearchActivity.launch(context!!, 1)
    }

    override fun onTitleRightClick(v: View) {
        startActivity(Intent(activity, CircleCreateActivity::class.java))
    }

    private fun reloadCircles() {
        // Replaces all items with the sorter's current order; when there are no circles, a single
        // Int 0 becomes the only item, so the list is never empty afterwards.
        sessionAdapter.reset(arrayListOf<Any>().apply {
            addAll(sessionManager.sorter.getSortedCircles())
            if (isEmpty()) {
                add(0)
            }
        })
    }

    private fun refreshCircles() {

        // Nothing to refresh without items; the refresh spinner is not shown in that case.
        if (sessionAdapter.items.isEmpty()) {
            return
        }

        view!!.refresh_layout.isRefreshing = true

        // Fetches for every circle, not just the visible rows; on success all rows redraw, on
        // failure a message is shown only if one was given.
        circleManager.getNewestMoments(circleManager.getAllCircles()) { success, _, message ->
            if (success) {
                sessionAdapter.notifyDataSetChanged()
            } else if (message != null) {
                // The callback may arrive after the view or context is gone, so both are reached
                // through null-aware calls.
                context?.let {
                    Toast.makeText(it, message, Toast.LENGTH_SHORT).apply { show() }
                }
            }
            view?.refresh_layout?.isRefreshing = false
        }
    }

    private fun sharingElement(view: View, moment: CircleMomentModel, position: Int) {
        // The tag "circle_list" is passed along so that shareElementRequestReturn later handles
        // only returns coming from this list.
        CircleCheckImageAndVideoActivity.jumpActivity(
            activity!!, moment.id, position, "circle_list",
            Pair(view, "image_view")
        )
    }

    // type: 2 stops the recorder, 1 shows it
    private fun toggleRecorder(view: View, model: PopupRecordVoiceBean, type: Int) {
        // When the permission is missing, it is only requested; the show or stop is not carried
        // out, so the user has to press again after granting.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                .subscribe { success ->
                    if (!success) {
                        if (context != null) {
                            context!!.alert("请打开录音权限", "提示") {
                                positiveButton("确定") {}
                            }.show()

                        }
                    }
                }
        } else if (type == 2) {
            popupRecorder.stop()
        } else if (type == 1) {
            popupRecorder.model = model
            popupRecorder.show(view)
            // Keeps the list from taking over the ongoing touch while the popup is open.
            this.view!!.list.requestDisallowInterceptTouchEvent(true)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_circle_info_changed" -> {
                (event.obj1 as? CircleModel)?.apply {
                    // indexOf depends on CircleModel equality; a circle not in the list gives -1
                    // and nothing is redrawn.
                    val index = sessionAdapter.items.indexOf(this)
                    if (index >= 0) {
                        sessionAdapter.notifyItemChanged(index)
                    }
                }
            }
            "event_circle_sort_changed" -> {
                reloadCircles()
            }
            "event_moment_deleted" -> {
                (event.obj1 as? CircleMomentModel)?.apply {
                    // Redraws every row whose circle owns the deleted moment.
                    sessionAdapter.items.forEachIndexed { index, item ->
                        if (item is CircleModel && item.id == this.circleId) {
                            sessionAdapter.notifyItemChanged(index)
                        }
                    }
                }
            }
            "share_element_request_return" -> {
                if (event.obj1 != null) {
                    // Expects obj1 as the tag, obj2 as the media index and obj3 as the moment id.
                    shareElementRequestReturn(event.obj1 as String, event.obj2 as Int, event.obj3 as String)
                }
            }
            "event_current_account_did_changed" -> refreshCircles()
            "session_message_changed" -> {
                // obj1 must be the session id as a String; any row whose circle id equals it is
                // redrawn.
                val sessionId = event!!.obj1 as String
                sessionAdapter.items.forEachIndexed { index, item ->
                    if (item is CircleModel && item.id == sessionId) {
                        sessionAdapter.notifyItemChanged(index)
                    }
                }
            }
            "prepare_send_audio_message_and_return_chat_session_id" -> {
                (event.obj1 as? VoiceModel)?.let {
                    // only voice recorded for a circle (type 3) goes out from here, as a circle session (1)
                    if (it.type == 3) {
                        // The voice model's session id is opened as a session of kind 1 before the
                        // message is sent into it.
                        val session = sessionManager.createSession(
                            it.sessionId, 1
                        )
                        sendAudioMessage(
                            it.file, it.recognitionText, it.audioRecordTime,
                            session
                        )
                    }
                }
            }
        }
    }

    private fun sendAudioMessage(
        file: File, recognitionText: String?, audioRecordTime: Long,
        session: SessionModel
    ) {
        val message = MediaFactory.createForAudio(file, recognitionText, audioRecordTime)
        // A toast appears only when send returns true; a false result shows nothing.
        if (messageManager.send(listOf(message), session)) {
            activity?.let {
                Toast.makeText(it, "语音发送成功", Toast.LENGTH_SHORT).apply { show() }
            }
        }
    }

    /**
     * Finds the on-screen view of the thumbnail the viewer is returning to and posts its window
     * position and size. When the moment, its circle or a visible row cannot be found, it posts
     * the notice without a position.
     */
    private fun shareElementRequestReturn(action: String, pathId: Int, momentId: String) {
        if (TextUtils.equals(action, "circle_list")) {
            val moment = circleManager.getMoment(momentId) ?: run {
                EventBus.getDefault().post(Event("share_element_notice_return_position", action))
                return
            }

            val circle = circleManager.getCircle(moment.circleId) ?: run {
                EventBus.getDefault().post(Event("share_element_notice_return_position", action))
                return
            }

            val layoutManager = view!!.list.layoutManager as LinearLayoutManager

            // Scans only the visible positions, so a circle scrolled off screen yields a null
            // holder.
            val holder = layoutManager.let { lm ->
                for (i in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()) {
                    val item = sessionAdapter.getItem(i) as CircleModel
                    if (TextUtils.equals(item.id, circle.id)) {
                        return@let view!!.list.findViewHolderForAdapterPosition(i)
                    }
                }
                return@let null
            }

            val sharedElement = SharedElementModel()
            val location = IntArray(2)
            // pathId 0 picks the video when it is shown. Otherwise the video occupies index 0 and
            // images shift by one: with a video, pathId 2 maps to image child 1; without one, to
            // child 2.
            val visibleView = if (pathId == 0 && holder is CircleSessionAdapter.SessionHolder
                && holder.momentVideo.visibility == View.VISIBLE
            ) {
                holder.momentVideo
            } else {
                if (holder is CircleSessionAdapter.SessionHolder) {
                    if (holder.momentVideo.visibility == View.VISIBLE) {
                        // getChildAt returns null for an index outside the image container, which
                        // leaves the element unset.
                        holder.momentImages.getChildAt(pathId - 1)
                    } else {
                        holder.momentImages.getChildAt(pathId)
                    }
                } else {
                    null
                }
            }

            visibleView?.let { view ->
                view.getLocationInWindow(location)
                sharedElement.fromLeft = location[0]
                sharedElement.fromTop = location[1]
                sharedElement.fromWidth = view.width
                sharedElement.fromHeight = view.height
                sharedElement.key = "image_view"
            }

            // The key is set only inside the block above, so here it tells whether a view was
            // found.
            if (TextUtils.isEmpty(sharedElement.key)) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", action))
            } else {
                EventBus.getDefault().post(Event("share_element_notice_return_position", action, sharedElement))
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Any hide or show of the fragment stops whatever the shared player is playing.
        AudioPlayer.INSTANCE.stop()
    }

    companion object {

        const val TAG = "CircleFragment"

        /**
         * Takes no arguments; all state is built in onCreate and onViewCreated.
         */
        fun newInstance() = CircleFragment()
    }
}

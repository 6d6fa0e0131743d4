/*
 * Shows one chat session as a scrolling message list above an input bar, and sends what the user
 * writes through messageManager. onCreate reads the launch extras, creates and opens the session,
 * registers on the EventBus and sets up the title bar, the list and the bar. onDestroy saves the
 * draft, closes the session and unregisters. Rows reach the adapter from three loaders (the newest
 * page, later pages and older pages) and from EventBus events posted by other screens. Those
 * events also bring back picked photos, camera files, audio, locations and @-members for sending.
 * A single session object is shared by every sender, loader and bar callback.
 */
package com.velrito.qchat.chat

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.camera.MultiSelectCameraFragment
import com.velrito.qchat.chat.cpt.ChatMsgPopupWindow
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.circle.CircleMemberSelectFragment
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleSettingActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.KeyboardListenerRootLinearLayout
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.common.getLinks
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.show
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.*
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.ui.activity.WebActivity
import com.velrito.qchat.voice.ui.VoiceReplyDialog
import com.velrito.qchat.wallet.redpacket.RedPacketFragment
import com.velrito.qchat.wallet.redpacket.RedPacketModel
import com.velrito.qchat.wallet.redpacket.RedPacketToCircleActivity
import com.velrito.qchat.wallet.redpacket.RedPacketToFriendActivity

import io.reactivex.disposables.CompositeDisposable

import java.io.File

import kotlinx.android.synthetic.main.activity_chat.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class ChatActivity : BaseActivity() {

    companion object {

        /**
         * Intent extra keys. launch writes them and onCreate reads them back.
         */
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_SESSION_TYPE = "session_type"
        private const val EXTRA_START_TIME = "start_time"

        /**
         * startTime is put only when it is non-null, so onCreate can use hasExtra to tell a
         * jump-to-message launch from a plain one. sessionType defaults to 0, the branch that
         * setupTitleBar handles with a friend lookup.
         */
        fun launch(context: Context, sessionId: String, sessionType: Int = 0, startTime: Long? = null) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(EXTRA_SESSION_ID, sessionId)
            intent.putExtra(EXTRA_SESSION_TYPE, sessionType)
            if (startTime != null)
                intent.putExtra(EXTRA_START_TIME, startTime)
            context.startActivity(intent)
        }

        /**
         * EventBus action names handed to the picker fragments, so that their results arrive in
         * onEventBus under the same action.
         */
        const val EVENT_SEND_PHOTO_MESSAGE = "event_send_photo_message"
        const val EVENT_SEND_CAMERA_MESSAGE = "event_send_camera_message"
        const val EVENT_SELECT_AT_MEMBER = "event_select_at_member"
    }

    /**
     * Vertical manager of list. It is used to find the last visible row and to scroll with an
     * offset.
     */
    internal lateinit var layoutMgr: LinearLayoutManager

    internal lateinit var adapter: ChatMessageAdapter

    /**
     * Set from the intent in onCreate. Most EventBus branches compare msg.obj1 with it, so events
     * for other sessions are ignored.
     */
    internal lateinit var sessionId: String

    /**
     * Read from the intent as 0, 1 or 2. In this class, 1 is handled with circle lookups and 0 and
     * 2 with friend lookups.
     */
    private var sessionType: Int = 0

    /**
     * Returned by sessionManager.createSession. Senders, loaders and bar callbacks all read or
     * change it, and onDestroy writes the draft back into lastInput.
     */
    internal lateinit var session: SessionModel

    /**
     * Send time of a message to jump to. When it is null, loadMessages opens at the bottom.
     */
    internal var startTime: Long? = null

    /**
     * Built lazily on the first long press, so list already exists when the popup receives it.
     */
    private val msgPopup: ChatMsgPopupWindow by lazy {
        ChatMsgPopupWindow(this, list)
    }

    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        sessionType = intent.getIntExtra(EXTRA_SESSION_TYPE, 0)
        if (intent.hasExtra(EXTRA_START_TIME))
            startTime = intent.getLongExtra(EXTRA_START_TIME, 0)
        // createSession has to run before setupTitleBar, setupRecyclerView and loadMessages,
        // because all three read session.
        session = sessionManager.createSession(sessionId, sessionType)
        sessionManager.openSession(sessionId)
        // Paired with unregister in onDestroy. Between the two, onEventBus receives events on the
        // main thread.
        EventBus.getDefault().register(this)
        initScrollToBottom()
        setupTitleBar()
        setupRecyclerView()
        nav_bar.type = sessionType
        // When the keyboard opens, the list is forced to the bottom so the newest row sits above
        // the bar. keyboardShown keeps the bar's own state in step for both cases.
        root.setOnKeybardListener(object : KeyboardListenerRootLinearLayout.OnKeyboardListener {
            override fun showKeyboard(keyboardHeight: Int) {
                forceRollingToBottom()
                nav_bar.hintOnKeyBardShow()
                nav_bar.setKeyboardShown(true)
            }

            override fun hideKeyboard() {
                nav_bar.hintOnKeyBardHidden()
                nav_bar.setKeyboardShown(false)
            }
        })
        // setupNavBar is deferred by posting to the decor view, so it runs after the first layout
        // pass. The runnable removes itself after its single run.
        window.decorView.post(object : Runnable {
            override fun run() {
                setupNavBar()
                window.decorView.removeCallbacks(this)
            }
        })

        // The recorder is driven by the voice button that lives inside nav_bar.
        voice_recorder.setController(nav_bar.findViewById(R.id.voice_btn), this)
    }

    private fun initScrollToBottom() {
        // The tag holds whether the button is currently raised, as a Boolean. doShow and doHide
        // flip it, so each animation starts only on a real change of state.
        scroll_to_bottom.tag = false
        scroll_to_bottom.setOnClickListener {
            // stopScroll cancels a running fling first; otherwise the fling could keep moving the
            // list after the jump.
            list.stopScroll()
            forceRollingToBottom()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only finger-down events are checked. The event is always passed on to super, whether or
        // not the keyboard was hidden.
        if (ev != null && (ev.action == MotionEvent.ACTION_DOWN)) {
            val view = currentFocus
            if (isShouldHideKeyboard(view, ev)) {
                (view as? EditText)?.hideKeyboard()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Compares the touch y with the top of nav_bar in window coordinates. For example, with the
     * bar's top at 1600 px, a touch at 1200 returns true and a touch at 1700 (on the bar) returns
     * false. Any focus that is not an EditText returns false.
     */
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if ((v != null) && (v is EditText)) {
            val location = intArrayOf(0, 0)
            nav_bar.getLocationInWindow(location)
            val y = event.y
            return y < location[1]
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The unfinished text is stored in session.lastInput, and setupNavBar restores it the next
        // time this session opens.
        session.lastInput = nav_bar.getInputContent()
        messageManager.notifySessionMessageChanged(sessionId)
        sessionManager.closeSession(sessionId)
        compositeDisposable.dispose()
        layout_link_parse.release()
        EventBus.getDefault().unregister(this)
    }

    private fun setupTitleBar() {
        // Fills the header by session.type. Types 0 and 2 come from the friend record; type 1
        // comes from the circle only if it is found, otherwise the header is left as it is. Type 2
        // also removes the right button's drawable.
        when (session.type) {
            0 -> {
                val friend = friendManager.getFriend(sessionId)
                avatar.loadForAvatar(friend.avatar)
                username.text = friend.displayName
                avatar.setOnClickListener {
                    friend.launch(this)
                }
            }
            1 -> {
                val circle = circleManager.getCircle(sessionId)
                if (circle != null) {
                    avatar.loadForAvatar(circle.avatar)
                    avatar.setOnClickListener {
                        CircleSettingActivity.launch(this, circle.id)
                    }
                    username.text = circle.name
                }
            }
            2 -> {
                val friend = friendManager.getFriend(sessionId)
                avatar.loadForAvatar(friend.avatar)
                username.text = friend.displayName
                title_bar.setRightDrawable(null)
            }
        }
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleRightClick(v: View) {
                // Switches on sessionType. Only 0 (chat settings) and 1 (circle settings) open
                // anything; 2 does nothing.
                when (sessionType) {
                    0 -> {
                        val intent = Intent(this@ChatActivity, ChatSettingActivity::class.java)
                        intent.putExtra("session_id", sessionId)
                        startActivity(intent)
                    }
                    1 -> {
                        CircleSettingActivity.launch(this@ChatActivity, sessionId)
                    }
                }
            }

            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
    }

    private fun setupRecyclerView() {

        // Creates the adapter, layout manager and scroll listener, then starts the first async
        // load. Pull-to-refresh loads older pages.
        adapter = ChatMessageAdapter(this@ChatActivity, MessageClickListener())
        layoutMgr = LinearLayoutManager(this)
        list.adapter = adapter
        list.layoutManager = layoutMgr
        // A change duration of 0 makes in-place updates, such as adapter.set from message_reload,
        // redraw without a cross-fade.
        list.itemAnimator!!.changeDuration = 0
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops with the last row visible, the page after the newest loaded
                // row is fetched.
                if (layoutMgr.itemCount != 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (layoutMgr.findLastVisibleItemPosition() == layoutMgr.itemCount - 1)
                        loadLaterMessages()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                toggleScrollToBottom()
            }
        })
        loadMessages()

        refresh_layout.setOnRefreshListener { loadHistoryMessages() }
    }

    private fun toggleScrollToBottom() {
        // Acts only when there are more than 3 rows. The button shows while the last visible row
        // is more than two rows above the end. With 20 rows, a last visible position of 16 shows
        // it (16 < 17) and 17 hides it. With 3 or fewer rows the button keeps its state.
        if (adapter.itemCount > 3) {
            val pos = layoutMgr.findLastVisibleItemPosition()
            if (pos < adapter.itemCount - 1 - 2) {
                doShowScrollToBottom()
            } else {
                doHideScrollToBottom()
            }
        }
    }

    private fun doShowScrollToBottom() {
        if (!(scroll_to_bottom.tag as Boolean)) {
            scroll_to_bottom.tag = true
            animShowScrollToBottom.start()
        }
    }

    private fun doHideScrollToBottom() {
        if (scroll_to_bottom.tag as Boolean) {
            scroll_to_bottom.tag = false
            animHideScrollToBottom.start()
        }
    }

    private val animShowScrollToBottom: ObjectAnimator by lazy {
        // Lifts the button by its own height plus 10 dp. Because the animator is lazy,
        // measuredHeight is read at the first show, after layout. The animation takes 100 ms.
        ObjectAnimator.ofFloat(scroll_to_bottom, "translationY", -scroll_to_bottom.measuredHeight.toFloat() - DeviceUtils.dp2Px(this, 10F)).also { it.duration = 100 }
    }

    private val animHideScrollToBottom: ObjectAnimator by lazy {
        // Returns the button to its resting translation in 100 ms.
        ObjectAnimator.ofFloat(scroll_to_bottom, "translationY", 0F).also { it.duration = 100 }
    }

    private fun setupNavBar() {
        // Wires the bar callbacks. The destroy, urgent and anonymous toggles write straight into
        // session, which every later send passes to messageManager.
        nav_bar.attach(this)
        nav_bar.sendingText { text -> sendTextMessage(text) }
        nav_bar.choosingDestroy { value -> session.destroy = value }
        nav_bar.openingUrgent { flag -> session.urgent = flag }
        nav_bar.openingAnonymous { flag -> session.anonymous = flag }
        nav_bar.selectingPhoto {
            MultiSelectPhotoFragment.newInstance(EVENT_SEND_PHOTO_MESSAGE, "发送").show(this)
        }
        nav_bar.capturingCamera {
            MultiSelectCameraFragment.newInstance(EVENT_SEND_CAMERA_MESSAGE, imageOnly = false, instantSave = configManager.autoSaveFileToAlbumWhenUseCanera).show(this)
        }
        nav_bar.recordingAudio { startRecordingAudio() }
        nav_bar.chattingRTC { type -> startChattingRTC(type) }
        // Restores the draft that onDestroy saved.
        nav_bar.setInputContent(session.lastInput)
        nav_bar.sendingRedPacket {
            if (session.type == 0) {
                RedPacketToFriendActivity.launch(this, sessionId)
            } else {
                RedPacketToCircleActivity.launch(this, sessionId)
            }
        }

        nav_bar.setOnTextChanged {
            // Every text change is posted to the link-preview layout, whose onSend result later
            // decides how sendTextMessage sends the text.
            layout_link_parse?.post(it)
        }
        if (session.type == 1) {
            nav_bar.selectingAtMember {
                CircleMemberSelectFragment.newInstance(EVENT_SELECT_AT_MEMBER, session.id, "选择@好友").show(this)
            }
        }
        if (session.type == 2) {
            nav_bar.setRTCDisabled()
            nav_bar.setRedPacketDisable()
        }

    }

    private fun sendTextMessage(text: String): Boolean {
        // Text that the link layout accepts is sent through that layout. Otherwise
        // messageManager.send returns null on success, or a status whose description is shown as a
        // toast. In the status case the method returns false and skips nav_bar.reset, so the text
        // stays in the bar. Both other paths return true.
        if (layout_link_parse.onSend(text)) {
            //含有链接
            layout_link_parse.send(text, session)
        } else {

            val status = messageManager.send(text, session)
            if (status != null) {
                Toast.makeText(this@ChatActivity, status.sendingDescription, Toast.LENGTH_SHORT).show()
                return false
            }
            nav_bar.reset()
        }
        return true
    }

    internal fun sendPhotoMessage(photo: PhotoModel, origin: Boolean) {
        // The video path requires photo.data to be non-null. Images pass the origin flag on to
        // MediaFactory.
        val media = if (photo.isVideo) {
            MediaFactory.createForVideo(photo.data!!, photo.duration)
        } else {
            MediaFactory.createForImage(photo, origin)
        }
        messageManager.send(listOf(media), session)
    }

    internal fun sendCameraMessage(filePath: String) {
        // A path ending in mp4, in any case, is sent as video; any other path is sent as an image.
        val media = if (filePath.endsWith("mp4", true)) {
            MediaFactory.createForVideo(filePath)
        } else {
            MediaFactory.createForImage(filePath)
        }
        messageManager.send(listOf(media), session)
    }

    private fun sendAudioMessage(audioFile: File, audioText: String, audioReadTime: Long) {
        val media = MediaFactory.createForAudio(audioFile, audioText, audioReadTime)
        messageManager.send(listOf(media), session)
        // The bar is reset after sending, as for text.
        nav_bar.reset()
    }

    private fun sendLocationMessage(locationName: String, screenshotMap: Bitmap, lon: Double, lat: Double) {
        val media = MediaFactory.createForLocation(locationName, screenshotMap, lat, lon)
        messageManager.send(listOf(media), session)
        nav_bar.reset()
    }

    private fun loadMessages() {
        // Runs on a background thread. LoadMessagesTask reads the page at startTime (or the newest
        // page), puts it in the adapter and chooses a scroll position on the UI thread. The
        // session's unread state was already cleared by sessionManager.openSession.
        doAsync(task = LoadMessagesTask(this))
    }

    private fun loadLaterMessages() {
        // The method returns early when the list is empty, or when the newest row already has the
        // session's last send time. The value named first holds the newest row, at the adapter's
        // last index.
        if (adapter.itemCount == 0) return
        val first = adapter.getItem(adapter.itemCount - 1)
        val last = session.lastMessage
        if (last != null && last.sendTime == first.sendTime) return
        doAsync(task = LoadLaterMessagesTask(this, first))
    }

    private fun loadHistoryMessages() {
        // Older pages are read by LoadHistoryMessagesTask, which also stops the refresh spinner.
        doAsync(task = LoadHistoryMessagesTask(this))
    }

    private fun startRecordingAudio() {
        // Types 0 and 2 use the friend's avatar and name. Any other type looks up the circle, and
        // no dialog is shown if the circle is missing.
        val dialog: VoiceReplyDialog? = when (sessionType) {
            0 -> {
                val friend = friendManager.getFriend(sessionId)
                VoiceReplyDialog.newInstance(friend.avatar, friend.displayName, 0)
            }
            2 -> {
                val friend = friendManager.getFriend(sessionId)
                VoiceReplyDialog.newInstance(friend.avatar, friend.displayName, 0)
            }
            else -> {
                val circle = circleManager.getCircle(sessionId)
                if (circle != null) {
                    VoiceReplyDialog.newInstance(circle.avatar, circle.name, 0)
                } else {
                    null
                }
            }
        }
        dialog?.show(supportFragmentManager, "VoiceReplyDialog")
    }

    private fun startChattingRTC(type: Int) {
        rtcManager.callRTC(this@ChatActivity, sessionId, type)
    }

    internal fun forceRollingToBottom() {
        if (adapter.itemCount > 0) {
            // The −100000 offset pushes the last row far upward, and the layout manager then
            // settles with the end of the list at the bottom edge. For example, a 3000 px row in a
            // 1500 px list still ends flush with the bottom. Nothing happens when the adapter is
            // empty.
            layoutMgr.scrollToPositionWithOffset(adapter.itemCount - 1, -100000)
            doHideScrollToBottom()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(msg: Event) {
        // Dispatches on msg.action. The casts of obj1 to obj4 assume the types that the posters
        // send, for example List<MessageModel> for message_list_add.
        when (msg.action) {
            "message_list_add" -> {
                if (msg.obj1 == sessionId) {
                    val messages = msg.obj2 as List<MessageModel>
                    adapter.addAll(messages)
                    forceRollingToBottom()
                }
            }

            EVENT_SELECT_AT_MEMBER -> {
                if (msg.obj1 != null) {
                    // obj1 is the picked member's friend id. That member's name plus a space is
                    // appended to the input.
                    val memberName = friendManager.getFriend(msg.obj1 as String).name
                    nav_bar.appendInputContent("$memberName ")
                }
            }

            "message_list_delete" -> {
                if (msg.obj1 == sessionId) {
                    val item = msg.obj2 as MessageModel
                    adapter.remove(item)
                }
            }
            "message_reload" -> {
                if (msg.obj1 == sessionId) {
                    val message = msg.obj2 as MessageModel
                    // The lookup uses MessageModel's equals. A message that is not in the list is
                    // ignored.
                    val index = adapter.items.indexOf(message)
                    if (index >= 0) {
                        adapter.set(index, message)
                    }
                }
            }

            "share_element_request_return" -> {
                if (msg.obj1 != null) {
                    // Answers a viewer screen that asks where to animate back to. It acts only
                    // when obj1 names that viewer and obj3 equals this class's toString. The loop
                    // walks the visible rows; an image row whose sendTime equals obj2 supplies its
                    // window position and size under the key image_view. If nothing matches, the
                    // key stays empty and the reply is posted without a model.
                    if (TextUtils.equals(msg.obj1 as String, "ChatCheckImageAndVideoActivity") && javaClass.toString() == msg.obj3) {
                        val model = SharedElementModel()
                        val lastSendTime = msg.obj2 as Long
                        val layoutManager = list.layoutManager as LinearLayoutManager
                        var findFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                        val findLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                        while (findFirstVisibleItemPosition <= findLastVisibleItemPosition) {
                            val viewHolder = list.findViewHolderForAdapterPosition(findFirstVisibleItemPosition)
                            val message = adapter.getItem(findFirstVisibleItemPosition)
                            if (viewHolder is ChatMessageAdapter.ImageHolder && message.sendTime == lastSendTime) {
                                val location = IntArray(2)
                                viewHolder.image.getLocationInWindow(location)
                                model.fromLeft = location[0]
                                model.fromTop = location[1]
                                model.fromWidth = viewHolder.image.measuredWidth
                                model.fromHeight = viewHolder.image.measuredHeight
                                model.key = "image_view"
                            }
                            if (findFirstVisibleItemPosition == findLastVisibleItemPosition) {
                                break
                            }
                            findFirstVisibleItemPosition++
                        }
                        if (TextUtils.isEmpty(model.key)) {
                            EventBus.getDefault().post(Event("share_element_notice_return_position", msg.obj1))
                        } else {
                            EventBus.getDefault().post(Event("share_element_notice_return_position", msg.obj1, model))
                        }
                    }
                }
            }
            "session_quit" -> {
                if (msg.obj1 != null) {
                    if (sessionId == msg.obj1) {
                        finish()
                    }
                }
            }

            "event_friend_list_changed" -> {
                // A friend session is closed once the friend record's type becomes 2.
                if ((session.type == 0)) {
                    val sessionFriend = friendManager.getFriend(sessionId)
                    if (sessionFriend.type == 2) {
                        finish()
                    }
                }
            }

            "prepare_send_audio_message" -> {
                if (msg.obj1 != null) {
                    val audioFile = msg.obj1 as File
                    val audioText = msg.obj2 as String
                    val audioReadTime = msg.obj3 as Long
                    sendAudioMessage(audioFile, audioText, audioReadTime)
                }
            }

            //拍照或录像后发送消息 msg.obj1 为文件路径列表
            EVENT_SEND_CAMERA_MESSAGE -> {
                if (msg.obj1 != null) {
                    // Runs off the main thread. CameraEventTask builds and sends each file's media
                    // and then resets the bar.
                    doAsync(task = CameraEventTask(msg.obj1, this))
                }
            }
            //聊天消息发送图片消息
            EVENT_SEND_PHOTO_MESSAGE -> {
                if (msg.obj1 != null) {//msg.obj2 是否原图
                    // obj1 is the picked list, and the original-size flag from obj2 is applied
                    // to every item by PhotoEventTask.
                    doAsync(task = PhotoEventTask(msg.obj1, this, msg))
                }
            }

            "prepare_send_location_message" -> {
                if (msg.obj1 != null) {
                    // The event carries the map bitmap, name, longitude and latitude in obj1 to
                    // obj4.
                    val bitmap = msg.obj1 as Bitmap
                    val locationName = msg.obj2 as String
                    val lon = msg.obj3 as Double
                    val lat = msg.obj4 as Double
                    sendLocationMessage(locationName, bitmap, lon, lat)
                }
            }

            "event_session_cleaned" -> {
                // Runs the first-page load again after the session was cleared.
                loadMessages()
            }

            "event_circle_info_changed" -> {
                val circle = msg.obj1 as CircleModel
                // The header is refreshed only when the changed circle is this session's circle.
                if (circle.id == sessionId) {
                    avatar.loadForAvatar(circle.avatar)
                    username.text = circle.name
                }
            }

            "event_friend_info_changed" -> {
                if (msg.obj1 != null) {
                    // The friend is read again from friendManager rather than taken from obj1, and
                    // the click listener is replaced so that it opens the updated record.
                    val friend = friendManager.getFriend(sessionId)
                    if ((msg.obj1 as FriendModel).id == friend.id) {
                        avatar.loadForAvatar(friend.avatar)
                        username.text = friend.displayName
                        avatar.setOnClickListener {
                            friend.launch(this)
                        }
                    }
                }
            }
        }

    }

    inner class MessageClickListener : OnItemClickListener() {
        /**
         * Routes a tap by item.type, with the codes 3 to 7 handled here and every other type
         * opening the detail screen.
         */
        override fun onClick(view: View, position: Int) {
            val item = adapter.getItem(position)
            // Type 3 updates the message with the current time only when destroy is 0 and the
            // message is not urgent. Type 4 opens the map at the stored coordinates.
            if (item.type == 3 && item.destroy == 0 && !item.urgent) {
                messageManager.update(item, System.currentTimeMillis())
            } else if (item.type == 4) {
                ChatMapTargetActivity.jumpActivity(this@ChatActivity, item.content, item.media.location.latitude, item.media.location.longitude, item.id)
            } else if (item.type == 5) {
                // Redials only when content contains one of the two marker words. describe1 gives
                // the call type, and 0 is used when describe1 is null.
                if (item.content?.contains("回拨") == true || item.content?.contains("重拨") == true) {
                    startChattingRTC(item.describe1?.toInt() ?: 0)
                }
            } else if (item.type == 6) {
                walletManager.isRedPacketExpired(item.sendTime)
                val redPacketModel = RedPacketModel()
                redPacketModel.title = item.content ?: ""
                redPacketModel.sender = item.sender
                // The red packet model gets type 0 for sessionTypes 0 and 2, and type 1 for
                // circles. Its id comes from describe1 when that is present.
                if (sessionType == 0 || sessionType == 2) {
                    redPacketModel.type = 0
                } else {
                    redPacketModel.type = 1
                }
                item.describe1?.let { redPacketModel.id = it }
                RedPacketFragment.newInstance(redPacketModel, item.id).show(supportFragmentManager, RedPacketFragment::class.java.name)
            } else if (item.type == 7) {
                // Only the first link found in content is opened. Content that is null or has no
                // link does nothing.
                val link = item.content?.let { it.getLinks() }
                val str = if (link == null || link.isEmpty()) null else link.first()
                if (str != null && str.isNotEmpty()) {
                    WebActivity.jump(this@ChatActivity, str)
                }
            } else {
                // The detail screen opens only for rows that are not destroyed.
                if (!item.isDestroyed()) {
                    ChatDetailMessageActivity.jumpActivity(this@ChatActivity, item.id)
                }
            }
        }

        override fun onLongClick(view: View, position: Int): Boolean {
            // Shows the popup at the pressed row and stops the parent views from taking over the
            // touch. Returning true reports the long press as handled.
            msgPopup.showAsMessage(view, adapter.getItem(position)).also {
                list.requestDisallowInterceptTouchEvent(true)
            }
            return true
        }
    }
}

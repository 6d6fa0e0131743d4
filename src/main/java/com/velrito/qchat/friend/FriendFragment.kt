/*
 * Drives the friends tab: a five-column grid of related accounts for switching, a friend session
 * list with swipe-to-clear and press-to-record voice rows, and a title-bar drop-down menu shown
 * over a blurred, tinted overlay. Adapters and the swipe listener are built in onCreate, then
 * wired to the views in onViewCreated, which also loads both lists. EventBus messages, registered
 * per view, trigger list reloads, single-row redraws, or sending a recorded voice message. The
 * recorder and menu popups are created lazily on first use, so both require a laid-out view at
 * that moment.
 */
package com.velrito.qchat.friend

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountAdapter
import com.velrito.qchat.camera.capture.CaptureActivity
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.circle.CircleCreateActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.RenderScriptBlurHelper
import com.velrito.qchat.component.SwipeItemTouchListener
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.activity.ToChatActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.relatedManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.ui.activity.GlobalSearchActivity
import com.velrito.qchat.voice.PopupRecordVoiceBean
import com.velrito.qchat.voice.model.VoiceModel
import com.velrito.qchat.voice.ui.VoicePopupWindow
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip

@SuppressLint("CheckResult")
class FriendFragment : Fragment(), TitleBar.OnTitleButtonClickListener {
    /**
     * Width is 75% of the friend list's measured width, read on first use, e.g. a 1080 px list
     * gives an 810 px popup; the list must already be laid out and attached.
     */
    private val popupRecorder: VoicePopupWindow by lazy {
        VoicePopupWindow(context!!, (view!!.findViewById<RecyclerView>(R.id.friend_list).measuredWidth * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    /**
     * The empty ColorDrawable background together with focusable and outside-touchable lets a
     * touch outside the popup dismiss it; built once from the popupView present at first use.
     */
    private val popupMore: PopupWindowWithBg by lazy {
        PopupWindowWithBg(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable())
            isFocusable = true
            isOutsideTouchable = true
        }
    }
    private lateinit var accountAdapter: AccountAdapter
    private lateinit var friendAdapter: FriendSessionAdapter
    private lateinit var itemTouchListener: SwipeItemTouchListener
    private lateinit var popupView: View
    private lateinit var rxPermissions: RxPermissions

    companion object {
        const val TAG = "FriendFragment"
        /**
         * Id of the synthetic invite row; canSwipe compares against it so that row can never be
         * swiped.
         */
        const val INVITE_PLACEHOLDER_ID = "邀请密友"

        fun newInstance() = FriendFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
        accountAdapter = AccountAdapter { switchingAccount(it) }
        // Callbacks in order: invite row tap, recorder press with a status code (1 show, 2 stop),
        // and a swipe request to clear a session.
        friendAdapter = FriendSessionAdapter({ inviteFriend() }, { view, friend, type -> toggleRecorder(view, PopupRecordVoiceBean.newInstance(friend), type); } , { s: SessionModel -> clearingSession(s) })
        itemTouchListener = SwipeItemTouchListener(context, object : SwipeItemTouchListener.Listener {
            override fun canSwipe(position: Int): Boolean {
                // The cast assumes every adapter item is a FriendModel, which reloadFriends
                // guarantees.
                return (friendAdapter.getItem(position) as FriendModel).id != INVITE_PLACEHOLDER_ID
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered with each view and unregistered in onDestroyView.
        EventBus.getDefault().register(this)
        view.findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(this)
        view.findViewById<TextView>(R.id.search).setOnClickListener {
            context?.let {
                GlobalSearchActivity.launch(it, 0)
            }
        }
        // Five columns matches reloadAccounts, which adds the add-account cell only while fewer
        // than five accounts exist.
        view.findViewById<RecyclerView>(R.id.account_list).also {
            it.layoutManager = GridLayoutManager(it.context, 5)
            it.itemAnimator = null
            it.adapter = accountAdapter
        }
        view.findViewById<RecyclerView>(R.id.friend_list).also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.itemAnimator = null
            it.adapter = friendAdapter
            it.addOnItemTouchListener(itemTouchListener)
        }
        popupView = View.inflate(context, R.layout.popup_friend_frame, null).also {
            // Measuring with unspecified specs fills measuredWidth before first display;
            // PopupWindowWithBg uses it to offset the menu leftward.
            it.measure(0, 0)
            val chat = it.findViewById<TextView>(R.id.chat)
            chat.setOnClickListener { startChat() }
            val invite = it.findViewById<TextView>(R.id.invite)
            invite.setOnClickListener { inviteFriend() }
            val scan = it.findViewById<TextView>(R.id.scan)
            scan.setOnClickListener { launchCapture() }
        }
        // Both reloads run after the adapters are attached; reloadAccounts also dereferences view,
        // which is only set from here on.
        reloadAccounts()
        reloadFriends()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onTitleRightClick(v: View) {
        // PopupWindowWithBg overrides the three-argument overload, so this call ends up there and
        // shows the overlay too.
        popupMore.showAsDropDown(v)
    }

    private fun startChat() {
        startActivity(Intent(activity, ToChatActivity::class.java))
        popupMore.dismiss()
    }

    private fun inviteFriend() {
        startActivity(Intent(context, InviteActivity::class.java))
        popupMore.dismiss()
    }

    private fun createCircle() {
        startActivity(Intent(activity, CircleCreateActivity::class.java))
        popupMore.dismiss()
    }

    private fun launchCapture() {
        startActivity(Intent(context, CaptureActivity::class.java))
        popupMore.dismiss()
    }

    /**
     * Without the permission, only the request runs; even if it is granted, this press shows no
     * recorder and a later press with status 1 opens it.
     */
    private fun toggleRecorder(view: View, model: PopupRecordVoiceBean, status: Int) {
        if (ContextCompat.checkSelfPermission(this.activity!!, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            rxPermissions.request(android.Manifest.permission.RECORD_AUDIO).subscribe { isGranted ->
                if(!isGranted) {
                    context?.alert(message = "请打开录音权限", title = "提示"){
                        positiveButton("确定") { }
                    }?.show()
                }
            }
        } else {
            // 1 显示录音弹窗，2 停止录音
            when(status) {
                1 -> {
                    popupRecorder.model = model
                    popupRecorder.show(view)
                    // Stops the list from intercepting the ongoing touch so scrolling does not cut
                    // off the hold-to-record gesture.
                    this.view!!.findViewById<RecyclerView>(R.id.friend_list).requestDisallowInterceptTouchEvent(true)
                }

                2 -> {
                    popupRecorder.stop()
                }
                else -> { }
            }
        }
    }

    /**
     * Toast appears only when send reports success and the fragment still has an activity.
     */
    private fun sendAudioMessage(soundFile: File, voiceToTextResult: String?, duration: Long, model: SessionModel) {
        val message = MediaFactory.createForAudio(soundFile, voiceToTextResult, duration)
        if (messageManager.send(listOf(message), model)) {
            Toast.makeText(activity ?: return, "语音发送成功", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * 清空聊天数据
     */
    private fun clearingSession(model : SessionModel) {
        // The swiped row is reverted after the history clear completes or on cancel, so it slides
        // back in either case.
        context?.alert(message = "是否清除聊天记录", title = "友情提醒"){
            positiveButton("确定") {
                sessionManager.cleanSessionHistory(model) {
                    itemTouchListener.revert()
                    context?.let {
                        Toast.makeText(it, "聊天数据已清除", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            negativeButton("取消") {
                itemTouchListener.revert()
            }
        }?.show()
    }

    /**
     * Choosing the current account returns before any progress dialog; otherwise the dialog is
     * dismissed in both result branches of the callback.
     */
    private fun switchingAccount(account: String) {
        if (account == accountManager.currentAccount?.phone) {
            return
        }
        (activity as? BaseActivity)?.showProgress("正在切换账号")
        accountManager.switchAccount(account) { result, msg ->
            if (result) {
                context?.let {
                    Toast.makeText(it, "切换成功", Toast.LENGTH_SHORT).show()
                }
            } else {
                context?.let {
                    Toast.makeText(it, msg ?: "切换失败", Toast.LENGTH_SHORT).show()
                }
            }
            (activity as? BaseActivity)?.dismissProgress()
        }
    }

    /**
     * Example: three related accounts give four cells, the last being the add-account marker; five
     * or more get no marker.
     */
    private fun reloadAccounts() {
        val accounts = ArrayList<Any>(relatedManager.getAllAccounts())
        if (accounts.size < 5) {
            accounts.add("ADD_ACCOUNT")
        }
        accountAdapter.reset(accounts)
        // Resets the grid to its start after the contents change.
        view!!.findViewById<RecyclerView>(R.id.account_list).scrollToPosition(0)
    }

    /**
     * Builds one flat list: group 0 of the sorter first, then possibly the invite row, then group
     * 1; a null group contributes nothing.
     */
    private fun reloadFriends() {
        var inviteCount = 0
        val friends = ArrayList<FriendModel>()
        val sortedFriends = sessionManager.sorter.getSortedFriends()
        val closeFriends = sortedFriends[0]
        closeFriends?.forEach {
            friends.add(it)
            if (it.type == 0) inviteCount++
        }
        // 第一组中没有 type 为 0 的好友时，加入邀请占位项
        if (inviteCount == 0) {
            // Example: close friends with types 1 and 1 give a placeholder at index 2 before the
            // normal friends; if one had type 0 there would be none.
            friends.add(FriendModel(INVITE_PLACEHOLDER_ID))
        }
        val normalFriends = sortedFriends[1]
        normalFriends?.forEach {
            friends.add(it)
        }
        friendAdapter.reset(friends)
    }

    /**
     * Delivered on the main thread, so adapter updates here are safe to make directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_account_group_changed" -> {
                reloadAccounts()
            }
            "event_friend_sort_changed" -> {
                reloadFriends()
            }
            "session_message_changed" -> {
                // obj1 must be a String here; every row whose id matches is redrawn, not the whole
                // list.
                val sessionId = event.obj1 as String
                friendAdapter.items.forEachIndexed { index, item ->
                    if ((item as FriendModel).id == sessionId) {
                        friendAdapter.notifyItemChanged(index)
                    }
                }
            }
            "event_friend_info_changed" -> {
                // A profile fetched after the list was drawn (a new friend's name and avatar):
                // only that friend's row is redrawn.
                val friendId = (event.obj1 as? FriendModel)?.id
                friendAdapter.items.forEachIndexed { index, item ->
                    if ((item as FriendModel).id == friendId) {
                        friendAdapter.notifyItemChanged(index)
                    }
                }
            }
            "prepare_send_audio_message_and_return_chat_session_id" -> {
                // Only type 2 recordings are sent; createSession is called with the recording's
                // session id and 0 before sending.
                val voiceModel = event.obj1 as? VoiceModel ?: return
                if(voiceModel.type == 2) {
                    val sessionModel = sessionManager.createSession(voiceModel.sessionId, 0)
                    sendAudioMessage(voiceModel.file, voiceModel.recognitionText, voiceModel.audioRecordTime, sessionModel)
                }
            }
        }
    }

    /**
     * Inner class so it can reach the fragment's view, context and activity; it adds two
     * full-width overlays to the window's decor view, the blur beneath the tint.
     */
    inner class PopupWindowWithBg(contentView: View?, width: Int, height: Int) :
        PopupWindow(contentView, width, height) {
        /**
         * Integer.MIN_VALUE marks the horizontal offset as not yet computed; it is computed on the
         * first show and then reused.
         */
        var offset = Integer.MIN_VALUE
        var modalColor: View
        var modalBlur: View

        init {
            modalColor = View(context).apply {
                setBackgroundResource(R.color.color_transparent_yellow_lite)
            }
            modalBlur = View(context)
            if (modalColor.parent == null) {
                val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // The top margin of title bar height plus status bar height keeps both overlays
                // below the title bar so it stays uncovered.
                lp.topMargin = view!!.findViewById<TitleBar>(R.id.title_bar).measuredHeight + DeviceUtils.getStatusBarHeight(context!!)
                (activity?.window?.decorView as? ViewGroup)?.addView(modalBlur, lp)
                (activity?.window?.decorView as? ViewGroup)?.addView(modalColor, lp)
                modalColor.visibility = View.GONE
                modalBlur.visibility = View.GONE
            }
            // Hiding the overlays on dismiss covers outside taps as well as the explicit dismiss
            // calls after menu actions.
            setOnDismissListener {
                modalColor.visibility = View.GONE
                modalBlur.visibility = View.GONE
            }
        }

        /**
         * The caller's xoff is ignored in favour of the cached offset, and yoff is shifted down by
         * 10 px.
         */
        override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int) {
            if (offset == Integer.MIN_VALUE) {
                // Example: a 120 px wide menu and dip(6) of 18 px give -138, shifting the menu
                // left of the anchor's start.
                offset = -popupView.measuredWidth - (context?.dip(6) ?: 0)
            }
            super.showAsDropDown(anchor, offset, yoff + 10)
            // The blur is captured before the overlays become visible, so the snapshot shows the
            // page and not the overlays.
            setBlur()
            modalColor.visibility = View.VISIBLE
            modalBlur.visibility = View.VISIBLE
        }

        /**
         * Snapshots the window, cuts off the top band hidden by the margin and blurs the rest into
         * the blur overlay's background.
         */
        private fun setBlur() {
            // Skipped when not resumed; the previous background stays and the show still proceeds.
            if (!isResumed) {
                return
            }
            activity!!.window.decorView.let { root ->
                root.isDrawingCacheEnabled = true
                val blurred = root.drawingCache?.let {
                    val statusBarHeight = view!!.findViewById<TitleBar>(R.id.title_bar).measuredHeight + DeviceUtils.getStatusBarHeight(context!!)
                    // Example: a 1920 px tall snapshot with a 240 px band yields a 1680 px bitmap
                    // starting at y 240, matching the overlay's size and position.
                    val bitmap = Bitmap.createBitmap(it, 0, statusBarHeight, it.width, it.height - statusBarHeight)
                    // Radius 25 is passed to the helper together with false.
                    RenderScriptBlurHelper.doBlur(bitmap, 25, false)
                }
                modalBlur.background = BitmapDrawable(activity?.resources, blurred)
                // Drawing cache is switched off again so the root view does not keep caching
                // outside this capture.
                root.isDrawingCacheEnabled = false
            }
        }
    }
}

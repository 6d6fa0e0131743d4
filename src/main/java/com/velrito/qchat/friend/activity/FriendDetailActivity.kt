/*
 * Shows one friend's profile: it reads a friend id from saved state or the launching intent, loads
 * the cached FriendModel, fills the avatar, name, note and up to three gallery thumbnails, and
 * wires each control to chat, calls, sharing, editing or deleting. onCreate must run initData
 * before initView and initClick, because both read friendId and friend. While alive, the activity
 * is subscribed to the default EventBus and asks friendManager for fresh user info, so a matching
 * friend-info-changed event rewrites the name and note views. Remark, note and delete actions go
 * through friendManager with a progress indicator shown until its callback returns.
 */
package com.velrito.qchat.friend.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.MainActivity
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountMomentActivity
import com.velrito.qchat.account.activity.MyVoiceImgActivity
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.account.dialog.ShareAccountDialog
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.dialog.EditDialog
import com.velrito.qchat.manager.account.PrivacyStatus
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.rtcManager
import com.velrito.qchat.manager.account.voiceimgManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements View.OnClickListener only for the gallery row; every other control gets its own
 * lambda listener in initClick.
 */
class FriendDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Only the gallery id is handled; a null view or any other id matches no branch and does
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.friend_gallery -> MyVoiceImgActivity.launch(this, friendId)
        }
    }

    companion object {
        private const val KEY_FRIEND_ID = "friendId"

        /**
         * Opens the screen only when the friend's type is not 4; otherwise the call returns
         * silently. The id travels under KEY_FRIEND_ID, the same key that initData and
         * onSaveInstanceState use.
         */
        fun jumpActivity(context: Context, friendId: String) {
            if (friendManager.getFriend(friendId).type != 4) {
                val intent = Intent(context, FriendDetailActivity::class.java)
                intent.putExtra(KEY_FRIEND_ID, friendId)
                context.startActivity(intent)
            }
        }
    }

    /**
     * A snapshot taken in initData and replaced by onEventBus along with the views, so the edit
     * dialogs read the latest values received.
     */
    private lateinit var friend: FriendModel

    /**
     * Created on the first share tap and reused afterwards, so repeated taps show the same dialog
     * instance.
     */
    private var shareAccount: ShareAccountDialog? = null
    private lateinit var friendId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so friendId and friend exist before any view code reads them;
        // when no id is found it calls finish().
        initData(savedInstanceState)
        setContentView(R.layout.friend_detail_activity)
        initView()
        initClick()
        // Subscribed here and unsubscribed in onDestroy, so events reach onEventBus only during
        // the activity's lifetime; the getUserInfo request is made after registration.
        EventBus.getDefault().register(this)
        friendManager.getUserInfo(listOf(friendId))
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Stores the id so that a recreated activity reads it from the bundle in initData instead of
     * from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let { outBundle ->
            outBundle.putString(KEY_FRIEND_ID, friendId)
        }
        super.onSaveInstanceState(outState)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Saved state takes priority over the intent extra, because after recreation the bundle
        // holds the id written by onSaveInstanceState.
        val id = if (savedInstanceState != null) savedInstanceState.getString(KEY_FRIEND_ID)
        else intent.getStringExtra(KEY_FRIEND_ID)
        if (id != null) {
            this.friendId = id
            friend = friendManager.getFriend(id)
        } else {
            finish()
        }
    }

    private fun initView() {
        findViewById<RoundedImageView>(R.id.avatar).let { iv ->
            iv.loadForAvatar(friend.avatar)
        }
        findViewById<TextView>(R.id.name).let { tv ->
            tv.text = friend.displayName
        }
        findViewById<TextView>(R.id.note).let { tv ->
            tv.text = friend.note
        }
        //根据隐私状态启用或禁用隐私设置
        findViewById<TextView>(R.id.privacy_setting).isEnabled =
            privacyManager.privacyStatus == PrivacyStatus.PRIVACY

        //显示好友声图中的前三张图片
        voiceimgManager.getVoiceimgs(friendId, 0L, false, 30) { complete, voiceimgs->
            if (complete && voiceimgs != null && voiceimgs.isNotEmpty()) {
                // Reached only when the request completes with a non-empty list; in every other
                // case the images row keeps its current children.
                val ll = findViewById<LinearLayout>(R.id.images)
                ll.removeAllViews()
                // Converted from dp, so each thumbnail is a 40dp square with a 2dp margin on every
                // side.
                val imageSize = DeviceUtils.dp2Px(this, 40f)
                val margin = DeviceUtils.dp2Px(this, 2f)
                // i counts the thumbnails added and index walks the voiceimg list; flag ends the
                // outer loop once three thumbnails exist or the list runs out. Example: items
                // holding 2, 0 and 4 pictures add 2, then none, then 1, and the loop stops inside
                // the third item.
                var i = 0
                var index = 0
                var flag = true
                while (flag) {
                    val vcs = voiceimgs[index].contents
                    if (vcs != null) {
                        for (vc in vcs) {
                            // An image is preferred over a video in the same entry; entries with
                            // neither are skipped and do not count toward the three.
                            val pic = when {
                                vc.image != null -> vc.image
                                vc.video != null -> vc.video
                                else -> null
                            }
                            if (pic != null) {
                                val imageView = ImageView(this)
                                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                imageView.loadImage(pic)
                                val lp = LinearLayout.LayoutParams(imageSize, imageSize)
                                lp.setMargins(margin, margin, margin, margin)
                                ll.addView(imageView, lp)
                                i += 1
                            }
                            // Checked after every entry; the break leaves the inner loop, and
                            // clearing flag stops the outer one.
                            if (i >= 3) {
                                flag = false
                                break
                            }
                        }
                    }
                    index += 1
                    // Bounds the walk when the list holds fewer than three pictures in total, so
                    // index never reads past the end.
                    if(voiceimgs.size <= index) flag = false
                }
            }
        }
    }

    private fun initClick() {
        findViewById<LinearLayout>(R.id.friend_gallery).setOnClickListener(this)
        //返回和分享dialog
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
            TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

            override fun onTitleRightClick(v: View) {
                if (shareAccount == null) {
                    shareAccount = ShareAccountDialog.newInstance(friendId)
                }
                // The listener is set again on every show, and its callback ignores every code it
                // receives.
                shareAccount?.init(this@FriendDetailActivity, object : ShareAccountDialog.OnListener {
                    override fun onListener(code: Int, codeStr: String?) {

                    }
                })
                shareAccount?.show(supportFragmentManager, "shareAccount")
            }
        })

        //点击跳转好友圈
        findViewById<TextView>(R.id.my_circle_moment).setOnClickListener {
            AccountMomentActivity.launch(this, friendId)
        }

        //修改备注名
        findViewById<TextView>(R.id.name).setOnClickListener {
            // The name edit sends the input as the remark and keeps the existing note, trimmed, or
            // sends an empty string when the note is null or empty.
            val editDialog = EditDialog.newInstance("请输入别名")
            editDialog.setListener { input ->
                if (friend.note.isNullOrEmpty()) {
                    updateFriendRemark(input, "")
                } else {
                    updateFriendRemark(input, friend.note!!.trim())
                }
            }
            editDialog.show(supportFragmentManager, "editCommentDialogForName")
        }
        findViewById<TextView>(R.id.note).setOnClickListener {
            val editDialog = EditDialog.newInstance("请输入备注")
            // The note edit keeps the current remark and sends the input as the new note.
            editDialog.setListener { input ->
                updateFriendRemark(friend.remark, input)
            }
            editDialog.show(supportFragmentManager, "editCommentDialogForNote")
        }
        findViewById<TextView>(R.id.qr_code).setOnClickListener {
            FriendNameCardActivity.launch(this, friendId)
        }
        findViewById<AppCompatImageView>(R.id.message).setOnClickListener {
            ChatActivity.launch(context = this, sessionId = friendId)
        }
        findViewById<AppCompatImageView>(R.id.video_call).setOnClickListener {
            // The video button passes 1 as the third argument and the audio button below passes 0;
            // both use the same friendId.
            rtcManager.callRTC(this, friendId, 1)
        }
        findViewById<AppCompatImageView>(R.id.audio_call).setOnClickListener {
            rtcManager.callRTC(this, friendId, 0)
        }
        findViewById<TextView>(R.id.privacy_setting).setOnClickListener {
            PrivacySettingActivity.jumpActivity(this, friendId)
        }
        findViewById<LargeButton>(R.id.delete_friend).setOnClickListener {
            //删除好友
            val dialog = NormalDialog()
            dialog.okText = resources.getString(R.string.confirm)
            dialog.cancelText = resources.getString(R.string.cancel)
            dialog.titleText = resources.getString(R.string.friendly_reminder)
            dialog.contentText = resources.getString(R.string.hint_delete_friend)
            // Runs on confirmation. Progress stays visible until deleteFriend calls back. On
            // success, CLEAR_TOP with SINGLE_TOP clears the activities above an existing
            // MainActivity and hands it the intent instead of creating a new instance. On failure,
            // the returned msg is shown as a toast.
            dialog.okEvent = {
                showProgress()
                friendManager.deleteFriend(friendId) { complete, msg ->
                    dismissProgress()
                    if (complete) {
                        //返回主页
                        val intent = Intent(this@FriendDetailActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                    } else {
                        QChatToast.getInstance().show(msg)
                    }
                }
            }
            dialog.show(supportFragmentManager, "")
        }
    }

    /**
     * Reports only failures, as a toast; this method never touches the views, so the name and note
     * text change on screen only through onEventBus.
     */
    fun updateFriendRemark(remark: String, note: String) {
        showProgress()
        friendManager.updateFriendRemark(remark, note, friendId) { complete, msg ->
            dismissProgress()
            if (!complete) {
                QChatToast.getInstance().show(msg)
            }
        }
    }

    /**
     * Delivered on the main thread, so the views can be updated directly. Only
     * event_friend_info_changed events whose obj1 is a FriendModel with this friendId are applied;
     * all others are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {

        when (event.action) {
            "event_friend_info_changed" -> {
                val m = event.obj1 as FriendModel?
                if (m != null && friendId == m.id) {
                    friend = m
                    findViewById<TextView>(R.id.name).let { iv ->
                        iv.text = m.displayName
                    }
                    findViewById<TextView>(R.id.note).let { iv ->
                        iv.text = m.note
                    }
                }
            }
        }
    }
}

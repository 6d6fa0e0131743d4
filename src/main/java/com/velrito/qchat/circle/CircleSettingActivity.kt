/*
 * Shows and edits the settings of one circle, whose id comes from the launch intent or from saved
 * state. onCreate looks the circle up in circleManager, wires the member grid, the buttons and two
 * switches, then calls setupCircle to fill the views and store the model that onClick and the
 * callbacks later read. Later changes arrive over EventBus on the main thread: a new avatar
 * bitmap, a changed circle model or a quit session route into updateCircleAvatar, setupCircle or
 * finish. Registration in onCreate is paired with unregistering in onDestroy, so events only reach
 * a live screen.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.velrito.qchat.MainActivity
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.chat.ChatHistoryActivity
import com.velrito.qchat.chat.ChatHistoryForImageAndVideoActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.save
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.pushBlocker
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory

import kotlinx.android.synthetic.main.activity_circle_setting.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert

class CircleSettingActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private lateinit var adapter: CircleMemberAdapter
    /**
     * Assigned only in setupCircle. onClick and quitCircle read it, so they rely on onCreate
     * having found the circle.
     */
    private lateinit var circle: CircleModel
    private lateinit var circleId: String

    /**
     * Once the more row is tapped this stays true, so later setupCircle calls keep listing every
     * member instead of only the first nine.
     */
    private var allMembers = false

    companion object {
        private const val EXTRA_CIRCLE_ID = "circleId"

        /**
         * The id travels under EXTRA_CIRCLE_ID, the same key that onCreate and onSaveInstanceState
         * use.
         */
        fun launch(context: Context, circleId: String) {
            context.startActivity(Intent(context, CircleSettingActivity::class.java).apply {
                putExtra(EXTRA_CIRCLE_ID, circleId)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_setting)
        // Saved state is read before the intent, so a recreated activity shows the circle that
        // onSaveInstanceState wrote.
        circleId = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_CIRCLE_ID)
        } else {
            intent.getStringExtra(EXTRA_CIRCLE_ID)
        }
        // The subscriber is onEventBus; onDestroy removes this registration.
        EventBus.getDefault().register(this)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        // An unknown id closes the screen at once, so no listeners are attached and circle stays
        // unset.
        circleManager.getCircle(circleId)?.let {
            // A tap opens CircleMemberEditActivity with the value the adapter hands back, which
            // can also be one of the "+" or "-" markers added in setupMemberList.
            adapter = CircleMemberAdapter {
                CircleMemberEditActivity.launch(this, circleId, it)
            }
            // Five columns with vertical scrolling off, so the grid does not scroll by itself;
            // nested scrolling is disabled for the same reason.
            list.layoutManager = object : GridLayoutManager(this, 5) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            list.isNestedScrollingEnabled = false
            // A zero change duration avoids the change animation when adapter.reset rebuilds the
            // list.
            list.itemAnimator!!.changeDuration = 0
            list.adapter = adapter
            more_member.setOnClickListener(this)
            circle_name.setOnClickListener(this)
            circle_avatar.setOnClickListener(this)
            circle_manager.setOnClickListener(this)
            history.setOnClickListener(this)
            media.setOnClickListener(this)
            clear.setOnClickListener(this)
            quit.setOnClickListener(this)
            top_switch.setOnCheckedChangeListener(this)
            disturb_switch.setOnCheckedChangeListener(this)
            setupCircle(it)

            // Requests user info for every member plus the creator; the result is not read here.
            friendManager.getUserInfo(it.members + it.creator)
        } ?: run {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString(EXTRA_CIRCLE_ID, circleId)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.circle_name -> {
                // Only the creator may rename the circle or change its avatar; taps from anyone
                // else do nothing.
                if (accountManager.currentAccount?.phone == circle.creator) {
                    CircleNameEditActivity.launch(this, circleId)
                }
            }

            R.id.circle_avatar -> {
                if (accountManager.currentAccount?.phone == circle.creator) {
                    startActivity(Intent(this, CircleProfileActivity::class.java))
                }
            }

            R.id.circle_manager -> {
                val account = accountManager.currentAccount
                // Gated by isManager rather than by the creator test used for the name and avatar.
                if (circle.isManager(account?.phone)) {
                    CircleManagerActivity.launch(circleId, this)
                }
            }

            // Rebuilds the grid with every member, which also hides the more row and arrow.
            R.id.more_member -> {
                allMembers = true
                setupMemberList(accountManager.currentAccount?.phone, circle, allMembers)
            }

            R.id.media -> ChatHistoryForImageAndVideoActivity.launch(this, circleId)

            R.id.history -> {
                Intent(this, ChatHistoryActivity::class.java).apply {
                    putExtra("session_id", circleId)
                    startActivity(this)
                }
            }

            // History is cleared only when a session exists for this id; the toast comes from
            // cleanSessionHistory's callback.
            R.id.clear -> {
                alert("是否清除聊天记录", "友情提醒") {
                    positiveButton("确定") {
                        sessionManager.getSession(circleId)?.let {
                            sessionManager.cleanSessionHistory(it) {
                                Toast.makeText(this@CircleSettingActivity, "聊天数据已清除", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    negativeButton("取消") {}
                }.show()
            }

            R.id.quit -> {
                val dialog = NormalDialog()
                dialog.okText = resources.getString(R.string.confirm)
                dialog.cancelText = resources.getString(R.string.cancel)
                dialog.titleText = resources.getString(R.string.friendly_reminder)
                dialog.contentText = resources.getString(R.string.hint_logout_circe)
                // Leaving runs only after confirming; cancel just closes the dialog.
                dialog.okEvent = {
                    quitCircle()
                }
                dialog.cancelEvent = {
                    // do nothing
                }
                dialog.show(supportFragmentManager, "")
            }

        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.top_switch -> {
                if (isChecked) {
                    // Unlike the disturb switch there is no result callback, so this switch is
                    // never turned back.
                    sessionManager.sorter.topSession(circleId)
                } else {
                    sessionManager.sorter.untopSession(circleId)
                }
            }
            R.id.disturb_switch -> {
                if (isChecked) {
                    // If blocking fails, the switch is reset to off. The listener is removed
                    // around that reset so setting isChecked does not re-enter onCheckedChanged
                    // and send the opposite request.
                    pushBlocker.blockSession(circleId) { succ, reason ->
                        if (!succ) {
                            disturb_switch.setOnCheckedChangeListener(null)
                            disturb_switch.isChecked = false
                            disturb_switch.setOnCheckedChangeListener(this)
                            Toast.makeText(this, reason ?: "操作失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    pushBlocker.unblockSession(circleId) { succ, reason ->
                        if (!succ) {
                            disturb_switch.setOnCheckedChangeListener(null)
                            disturb_switch.isChecked = true
                            disturb_switch.setOnCheckedChangeListener(this)
                            Toast.makeText(this, reason ?: "操作失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    private fun setupCircle(circle: CircleModel) {
        this.circle = circle
        name.text = circle.name
        avatar.loadForAvatar(circle.avatar)
        // A top index above zero counts as pinned. onCreate attaches the switch listeners before
        // calling this, so a value that differs from the switch's current state also fires
        // onCheckedChanged.
        top_switch.isChecked = sessionManager.sorter.topIndex(circleId) > 0
        disturb_switch.isChecked = pushBlocker.isBlocked(circleId)

        val account = accountManager.currentAccount
        setupMemberList(account?.phone, circle, allMembers)

        // Managers see up to three avatars: the creator in manager1, then the first two entries of
        // circle.managers. For example, with one entry in managers, manager2 shows and manager3 is
        // hidden.
        if (circle.isManager(account?.phone)) {
            circle_manager.visibility = View.VISIBLE
            managers.visibility = View.VISIBLE
            FriendLoader().load(circle.creator) {
                manager1.loadForAvatar(it.avatar)
            }
            manager2.visibility = if (circle.managers.size >= 1) {
                FriendLoader().load(circle.managers[0]) {
                    manager2.loadForAvatar(it.avatar)
                }
                View.VISIBLE
            } else {
                View.GONE
            }
            manager3.visibility = if (circle.managers.size >= 2) {
                FriendLoader().load(circle.managers[1]) {
                    manager3.loadForAvatar(it.avatar)
                }
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            circle_manager.visibility = View.GONE
            managers.visibility = View.GONE
        }
    }

    /**
     * Builds the grid data: the creator first, then members, then, for managers, the two marker
     * strings "+" and "-". For example, 12 members, collapsed, viewed by a manager gives 1 + 9 + 2
     * = 12 entries, with the more row visible.
     */
    private fun setupMemberList(account: String?, circle: CircleModel, allMembers: Boolean) {
        val data = ArrayList<String>()

        data.add(circle.creator)
        // The list collapses only above nine members. Exactly nine shows everyone and hides the
        // more row.
        if (!allMembers && circle.members.size > 9) {
            data.addAll(circle.members.subList(0, 9))
            more_member.visibility = View.VISIBLE
            more_arrow.visibility = View.VISIBLE
        } else {
            data.addAll(circle.members)
            more_member.visibility = View.GONE
            more_arrow.visibility = View.GONE
        }
        if (circle.isManager(account)) {
            data.add("+")
            data.add("-")
        }
        // The whole list is replaced on every call.
        adapter.reset(data)
    }

    /**
     * Writes the bitmap to a temporary jpg and sends it with the current name through
     * updateCircle. The progress dialog is dismissed in the callback on both success and failure.
     */
    private fun updateCircleAvatar(bitmap: Bitmap) {
        showProgress("正在处理...")
        val path = tempPathForExt("jpg")
        bitmap.save(path)
        circleManager.updateCircle(circle.name, MediaFactory.createForImage(path), circleId) { succ, reason ->
            if (succ) {
                avatar.loadForAvatar(circle.avatar)
            } else {
                Toast.makeText(this, reason ?: "修改头像失败", Toast.LENGTH_SHORT).show()
            }
            dismissProgress()
        }
    }

    /**
     * Progress stays up until circleManager reports back; a failure shows the reason or a fallback
     * text.
     */
    private fun quitCircle() {
        showProgress()
        circleManager.quitCircle(circle) { succ, reason ->
            dismissProgress()
            if (succ) {
                Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP finishes the activities above an existing MainActivity, this one
                    // included, and SINGLE_TOP reuses that instance instead of creating a new one.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(this)
                }
            } else {
                Toast.makeText(this, reason ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on the main thread because every branch touches views. obj1 is cast without a check, so
     * the avatar event must carry a Bitmap; the info-changed event rereads this screen's circle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "circle_avatar_result" -> updateCircleAvatar(event.obj1 as Bitmap)
            "session_quit" -> event.obj1?.also {
                // Quit events for other sessions are ignored.
                if (circleId == it) {
                    finish()
                }
            }
            "event_circle_info_changed" -> circleManager.getCircle(circleId)?.let { setupCircle(it) }
        }
    }
}

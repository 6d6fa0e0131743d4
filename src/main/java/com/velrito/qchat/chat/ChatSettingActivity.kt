/*
 * Shows the settings screen for one chat session whose id comes from the "session_id" extra; the
 * same id is used as the friend id for the avatar and profile. The pin switch writes straight to
 * sessionManager.sorter. The do-not-disturb switch asks pushBlocker asynchronously and puts the
 * switch back when the request fails. The history, media and clear rows share one click handler
 * that switches on the view id.
 */
package com.velrito.qchat.chat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.pushBlocker
import com.velrito.qchat.manager.account.sessionManager

import kotlinx.android.synthetic.main.activity_chat_setting.*
import org.jetbrains.anko.alert

class ChatSettingActivity : BaseActivity(), View.OnClickListener {
    /**
     * This is assigned in onCreate before any listener that reads it is attached.
     */
    lateinit var sessionId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_setting)
        sessionId = intent.getStringExtra("session_id")

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        avatar.loadForAvatar(friendManager.getFriend(sessionId).avatar)

        avatar.setOnClickListener {
            val friend = friendManager.getFriend(sessionId)
            friend.launch(this)
        }

        // A topIndex above zero counts as pinned. The state is set before the listener is
        // attached, so the initial value does not call topSession or untopSession.
        top_switch.isChecked = sessionManager.sorter.topIndex(sessionId) > 0L
        top_switch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                sessionManager.sorter.topSession(sessionId)
            } else {
                sessionManager.sorter.untopSession(sessionId)
            }
        }

        // The initial blocked state is set before the listener exists, so opening the screen sends
        // no block or unblock request.
        disturb_switch.isChecked = pushBlocker.isBlocked(sessionId)
        // An object expression is used rather than a lambda so that `this` inside the callbacks
        // refers to the listener itself, which lets it be detached and attached again.
        disturb_switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    pushBlocker.blockSession(sessionId) { succeed, reason ->
                        if (!succeed) {
                            // The listener is detached while the switch is reverted so the revert
                            // does not fire onCheckedChanged and send the opposite request; on
                            // success the switch keeps the user's choice.
                            disturb_switch.setOnCheckedChangeListener(null)
                            disturb_switch.isChecked = false
                            disturb_switch.setOnCheckedChangeListener(this)
                            // When no reason is given, a generic failure text is shown instead.
                            Toast.makeText(this@ChatSettingActivity, reason?:"操作失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    pushBlocker.unblockSession(sessionId) { succeed, reason ->
                        if (!succeed) {
                            disturb_switch.setOnCheckedChangeListener(null)
                            disturb_switch.isChecked = true
                            disturb_switch.setOnCheckedChangeListener(this)
                            Toast.makeText(this@ChatSettingActivity, reason?:"操作失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })

        history.setOnClickListener(this)
        media.setOnClickListener(this)
        clear.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.history -> {
                val intent = Intent(this, ChatHistoryActivity::class.java)
                intent.putExtra("session_id", sessionId)
                startActivity(intent)
            }
            R.id.media -> {
                ChatHistoryForImageAndVideoActivity.launch(this, sessionId)
            }
            R.id.clear -> {
                // The history is cleared only after confirmation. If getSession returns null,
                // nothing is cleared and no toast appears; the toast is shown from the callback of
                // cleanSessionHistory.
                alert("是否清除聊天记录", "友情提醒") {
                    positiveButton("确定") {
                        sessionManager.getSession(sessionId)?.let {
                            sessionManager.cleanSessionHistory(it) {
                                Toast.makeText(this@ChatSettingActivity, "聊天数据已清除", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    negativeButton("取消") {}
                }.show()
            }
        }
    }

}

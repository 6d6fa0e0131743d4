/*
 * Shows one switch that sets the privacy level for a single friend and sends each change to the
 * friend manager. The friend id comes from the saved state after recreation, or from the launch
 * intent otherwise. It is looked up once to fill friend before the layout is built. Without an id
 * the screen finishes and builds nothing. The switch listener detaches itself while the update
 * runs, sets the final state from the callback result, and then reattaches.
 */
package com.velrito.qchat.friend.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CompoundButton

import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.TitleDialog
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.friendManager

/**
 * 设置对当前朋友的隐私权限
 */
class PrivacySettingActivity: BaseActivity() {

    private var friendId: String? = null
    private lateinit var friend: FriendModel
    companion object {

        private const val KEY_FRIEND_ID = "friendId"

        /**
         * Starts the screen for the given friend id, which initData reads back under
         * KEY_FRIEND_ID.
         */
        fun jumpActivity(context: Context, friendId: String) {
            val intent = Intent(context, PrivacySettingActivity::class.java)
            intent.putExtra(KEY_FRIEND_ID, friendId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData(savedInstanceState)
        // initData has already called finish() here, and friend is only assigned when an id
        // exists, so returning keeps the code below from reading it.
        if (friendId == null) return
        setContentView(R.layout.friend_privacy_setting_activity)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object: TitleBar.OnTitleButtonClickListener{
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        // A stored privacy of 1 shows as on; any other value shows as off.
        findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).isChecked = friend.privacy == 1
        findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val privacyLevel = if (isChecked)1 else 0
                // Detaching first means the isChecked writes in the callback do not fire this
                // listener again and send a second update.
                findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).setOnCheckedChangeListener(null)
                showProgress("")
                // Example: turning the switch on sends level 1; on success the reminder dialog
                // appears and the switch stays on.
                friendManager.updateFriendPrivacy(privacyLevel, friend.id){ isSuccess, message ->
                    if (isSuccess){
                        if (privacyLevel == 1) {
                            val dialog = TitleDialog()
                            dialog.init(null, R.string.friendly_reminder, R.string.set_privacy_content, this@PrivacySettingActivity)
                            dialog.show(supportFragmentManager, "privacyLevelTitleDialog")
                        }
                        findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).isChecked = isChecked
                    }else{
                        // On failure the switch goes back to its state before the tap, and the
                        // returned message is shown.
                        findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).isChecked = !isChecked
                        QChatToast.getInstance().show(message)
                    }
                    dismissProgress()
                    // Here this is the anonymous listener itself, so the same listener is
                    // reattached after either outcome.
                    findViewById<SwitchCompat>(R.id.allow_setting_privacy_for_friend).setOnCheckedChangeListener(this)
                }
            }
        })
    }


    private fun initData(savedInstanceState: Bundle?) {

        // Saved state takes priority over the intent, so a recreated screen keeps the id it saved
        // in onSaveInstanceState.
        friendId = if (savedInstanceState != null) {
            savedInstanceState.getString(KEY_FRIEND_ID)
        } else {
            intent.getStringExtra(KEY_FRIEND_ID)
        }
        if (friendId != null){
            friend = friendManager.getFriend(friendId!!)
        }else{
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_FRIEND_ID, friendId)
        super.onSaveInstanceState(outState)
    }

}

/*
 * Lets the user change a friend's display name and note and submit both to the friend manager. The
 * friend id comes from the launch intent or the saved state, and without it the screen closes at
 * once. initView loads the current values into the fields and must run before any text change,
 * because the name watcher reads the lateinit friendModel. Saving trims both fields, shows
 * progress, and closes the screen only when the update callback reports success.
 */
package com.velrito.qchat.friend.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.friendManager

import kotlinx.android.synthetic.main.activity_friend_name_and_note_edit.*

class FriendNameAndNoteEditActivity : BaseActivity() {

    // Null only when neither the saved state nor the intent carried an id; onCreate finishes in
    // that case before anything else reads it.
    private var friendId: String? = null
    private lateinit var friendModel: FriendModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_name_and_note_edit)
        initData(savedInstanceState)
        if(friendId == null){
            finish()
            return
        }
        // Fills the fields before the watcher below is attached, so this first setText does not
        // change old_name.
        initView()
        title_bar.setOnTitleButtonClickListener(object: TitleBar.OnTitleButtonClickListener{
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        edit_name.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The original name is shown only while the edited text differs from it. For
                // example, typing a letter and then deleting it hides the name again. The
                // comparison uses the raw text, not the trimmed text that is sent on save.
                if (s?.toString() == friendModel.displayName)
                    old_name.visibility = View.INVISIBLE
                else
                    old_name.visibility = View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        edit_friend_info_btn.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                this@FriendNameAndNoteEditActivity.showProgress()
                friendManager
                        .updateFriendRemark(edit_name.text.toString().trim(),
                                edit_note.text.toString().trim(),
                                friendId!!)
                { result: Boolean, msg: String? ->
                    this@FriendNameAndNoteEditActivity.dismissProgress()
                    // On failure the screen stays open with the user's edits so they can retry,
                    // and the message from the callback is shown as given.
                    if(result){
                        QChatToast.getInstance().show("用户信息修改成功")
                        finish()
                    }else{
                        QChatToast.getInstance().show(msg)
                    }
                }
            }
        })
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Restored state takes precedence over the intent, so a recreated activity keeps the id it
        // was saved with.
        if(savedInstanceState != null){
            friendId = savedInstanceState.getString(KEY_FRIEND_ID)
        }else{
            friendId = intent.getStringExtra(KEY_FRIEND_ID)
        }
    }

    private fun initView() {
        friendModel = friendManager.getFriend(friendId!!)
        edit_name.setText(friendModel.displayName)
        old_name.setText(friendModel.displayName)
        old_name.visibility = View.INVISIBLE
        edit_note.setText(friendModel.note)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_FRIEND_ID, friendId)
        super.onSaveInstanceState(outState)
    }

    companion object {

        private const val KEY_FRIEND_ID = "friendId"

        /**
         * friendId must be non-null; it is stored under the same key that initData reads back.
         */
        fun launch(context: Context, friendId: String) {
            val intent = Intent(context, FriendNameAndNoteEditActivity::class.java)
            intent.putExtra(KEY_FRIEND_ID, friendId)
            context.startActivity(intent)
        }
    }
}

/*
 * Shows one invite target, identified by a string that is also shown as a formatted mobile number,
 * and lets the user send that person an invite. launch puts the string into the intent. onCreate
 * reads it back, fills the avatar and name through FriendLoader's callback, and sets the phone
 * text directly. The invite button opens InviteSendingActivity for a result. When that screen
 * returns RESULT_OK, onActivityResult closes this screen as well.
 */
package com.velrito.qchat.friend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.formatMobile
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar

import kotlinx.android.synthetic.main.activity_invite_detail.*

class InviteDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_detail)
        (findViewById(R.id.title_bar) as TitleBar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        val acceptor = intent.getStringExtra(EXTRA_ACCEPTOR)
        // fName is written by the loader callback and read by the click handler. The name passed
        // on is whatever the callback has stored by the time of the click, and an empty string
        // before it runs.
        var fName: String = ""
        FriendLoader().load(acceptor) {
            fName = it.displayName
            val avatar = findViewById(R.id.avatar) as RoundedImageView
            avatar.loadForAvatar(it.avatar)
            name.text = fName
        }
        phone.text = acceptor.formatMobile()
        (findViewById(R.id.invite) as LargeButton).setOnClickListener {
            val intent = Intent(this@InviteDetailActivity, InviteSendingActivity::class.java)
            // InviteSendingActivity receives kind 0, a one-element id list holding only the
            // acceptor, and the display name.
            intent.putExtra("kind", 0)
            intent.putStringArrayListExtra("ids", arrayListOf(acceptor))
            intent.putExtra("names", fName)
            startActivityForResult(intent, REQUEST_CODE_INVITE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or a cancelled result leaves this screen open.
        if (requestCode == REQUEST_CODE_INVITE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    companion object {
        private const val EXTRA_ACCEPTOR = "acceptor"
        private const val REQUEST_CODE_INVITE = 10010

        /**
         * The acceptor string must be present, because onCreate hands it straight to FriendLoader
         * and formatMobile.
         */
        fun launch(context: Context, acceptor: String) {
            val intent = Intent(context, InviteDetailActivity::class.java)
            intent.putExtra(EXTRA_ACCEPTOR, acceptor)
            context.startActivity(intent)
        }
    }
}

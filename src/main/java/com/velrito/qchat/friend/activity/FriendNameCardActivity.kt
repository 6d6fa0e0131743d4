/*
 * Shows a friend's name card with avatar, name, note, formatted phone number, QR code and email,
 * plus shortcuts to send an SMS or open the name-and-note editor. The friend id is read from the
 * intent or saved state, and the activity closes if the id is missing. The email is filled first
 * from the local database and then again from the server. Name and note stay current through an
 * EventBus subscription that is registered in onCreate and removed in onDestroy.
 */
package com.velrito.qchat.friend.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.formatMobile
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.QRCodeManager
import com.velrito.qchat.manager.account.friendManager

import kotlinx.android.synthetic.main.activity_friend_name_card.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FriendNameCardActivity : BaseActivity() {

    private var friendId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_name_card)
        initData(savedInstanceState)
        if(friendId == null){
            finish()
            return
        }
        initView()
        title_bar.setOnTitleButtonClickListener(object: TitleBar.OnTitleButtonClickListener{
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        send_sms.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // The friend's id is used as the SMS recipient, consistent with the phone field,
                // which formats the same id as a mobile number.
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${friendManager.getFriend(friendId!!).id}")))
            }
        })
        edit.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // The edit button and the info row open the same editor. When the user returns,
                // this screen does not reload; changed name and note arrive only through
                // onEventBus.
                FriendNameAndNoteEditActivity.launch(this@FriendNameCardActivity, friendId!!)
            }
        })
        friend_info.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                FriendNameAndNoteEditActivity.launch(this@FriendNameCardActivity, friendId!!)
            }
        })

        // Registered only after initView, so no event can reach the views before they are filled.
        EventBus.getDefault().register(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        if(savedInstanceState != null){
            friendId = savedInstanceState.getString(KEY_FRIEND_ID)
        }else{
            friendId = intent.getStringExtra(KEY_FRIEND_ID)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_FRIEND_ID, friendId)
        super.onSaveInstanceState(outState)
    }


    private fun initView() {

        // The QR code size is half of DeviceUtils.width; for example, 1080 gives 540. The bitmap
        // arrives through the callback and is then set on qrcode.
        QRCodeManager.createUserCode(friendId ?: "error", DeviceUtils.width / 2){
            qrcode.setImageBitmap(it)
        }

        val friendModel = friendManager.getFriend(friendId!!)

        avatar.loadForAvatar(friendModel.avatar)
        name.text = friendModel.displayName
        note.text = friendModel.note
        phone.text = friendId!!.formatMobile()
        qr_code_hint.text = String.format(resources.getString(R.string.friend_name_card_qr_code_hint), friendModel.displayName)
        title_str.text = String.format(resources.getString(R.string.friend_name_card_title), friendModel.displayName)
        // Cached detail is shown right away. The server call below overwrites the email when its
        // result arrives.
        this.setFriendDetail(friendManager.getFriendDetailFromDB(friendId ?: "error"))

        friendManager.getFriendDetailFromServer(friendId ?: "error", {
            friendDetailModel: FriendDetailModel?, s: String? ->
            this.setFriendDetail(friendDetailModel)
        })
    }

    private fun setFriendDetail(friendDetailModel: FriendDetailModel?) {
        // A null from either the database or the server leaves the email already on screen
        // unchanged.
        if(friendDetailModel == null)
            return
        email.text = friendDetailModel.email
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Only a friend-info change for this card's friend updates the view, and only its name and
        // note. Other actions and a null obj1 are ignored. The cast requires obj1 to be a
        // FriendModel for this action.
        when (event.action) {
            "event_friend_info_changed" ->
                if (event.obj1 != null) {
                    val friendModel = event.obj1 as FriendModel
                    if(friendId == friendModel.id) {
                        name.text = friendModel.displayName
                        note.text = friendModel.note
                    }
                }
        }
    }

    companion object {

        private const val KEY_FRIEND_ID = "friendId"

        /**
         * The id passed here is what initData later reads, and onCreate finishes without it.
         */
        fun launch(context: Context, friendId: String) {
            val intent = Intent(context, FriendNameCardActivity::class.java)
            intent.putExtra(KEY_FRIEND_ID, friendId)
            context.startActivity(intent)
        }
    }
}

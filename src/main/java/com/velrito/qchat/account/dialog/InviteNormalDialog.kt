/*
 * Shows an invite confirmation with a content text, an optional friend's name and avatar, and
 * confirm and cancel buttons. Friend data may arrive before or after the views exist. setfriend
 * caches it and writes to the views if onCreateView has already found them; otherwise
 * onViewCreated applies the cached friend.
 */
package com.velrito.qchat.account.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.push.R as PushR
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.friend.FriendModel
import kotlinx.android.synthetic.main.dialog_normal_invite.view.*

class InviteNormalDialog : BaseDialogFragment() {

    private var nameTv:TextView? = null
    private var avatarIv:ImageView?= null

    private var friend: FriendModel? = null

    var contentText = ""
    var cancelEvent: ((View) -> Unit)? = null
    var okEvent: ((View) -> Unit)? = null
    var autoDismiss = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.dialog_normal_invite, container, false)

       // The name view is looked up with the push module's resource id, while the avatar uses this
       // module's own id.
       nameTv  = view.findViewById(PushR.id.name)
       avatarIv = view.findViewById(R.id.avatar)

        return view
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Each button dismisses first and then invokes its callback; a null callback just closes
        // the dialog.
        view.confirm.setOnClickListener {
            dismiss()
            okEvent?.invoke(it)
        }

        view.cancel.setOnClickListener {
            dismiss()
            cancelEvent?.invoke(it)
        }


        // contentText is read only here, so it must be set before the view is created.
        view.content.text = contentText

        // 如果先调用了setfriend,会执行到这
        friend?.let {
            view.name.text = it.name
            view.avatar.loadForAvatar(it.avatar)
        }

    }



    // When called before onCreateView, both view fields are still null, so only the cached friend
    // is applied later.
    fun setfriend(friend:FriendModel){
        // 调用此方法时 view 可能还没有初始化, 因此先暂存数据
        this.friend = friend

        // 否则直接给 view 赋值即可

        this.nameTv?.let{
            it.text = friend.name
        }
        this.avatarIv?.let {
            it.loadForAvatar(friend.avatar)
        }
    }

}

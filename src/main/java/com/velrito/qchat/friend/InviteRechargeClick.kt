/*
 * Click handler that opens FriendRechargeActivity, started through the dialog; the activity only
 * supplies the Intent's context.
 */
package com.velrito.qchat.friend

import android.content.Intent
import android.view.View
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.wallet.activity.FriendRechargeActivity

internal class InviteRechargeClick(private val dialog: NormalDialog, private val activity: InviteSendingActivity) : (View) -> Unit{
    override fun invoke(view: View) {
        val intent = Intent(activity, FriendRechargeActivity::class.java)
        dialog.startActivity(intent)
    }
}

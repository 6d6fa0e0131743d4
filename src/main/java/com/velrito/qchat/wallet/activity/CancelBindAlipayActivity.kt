/*
 * A screen for unbinding Alipay: it shows the current account's Alipay nickname and asks for
 * confirmation in a dialog before calling doUnbind. doUnbind shows progress and asks AuthTool to
 * delete the authorization. On success it shows a toast and closes; on failure it shows the
 * returned error and stays open.
 */
package com.velrito.qchat.wallet.activity

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.AuthTool

class CancelBindAlipayActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_cancel_bind_alipay)

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        val userInfo = accountManager.currentAccount

        // A missing account, missing alipay data or null nickname all fall back to an empty
        // string, which takes the placeholder branch below.
        val nickName: String = userInfo?.alipay?.nickName ?: ""

        if (nickName.isEmpty()) {
            findViewById<TextView>(R.id.alipay_account).text = String.format(getString(R.string.cancel_bind_alipay_account), "无昵称")
        } else {
            val str = String.format(getString(R.string.cancel_bind_alipay_account), nickName)

            // Highlight the nickname through the end of the text
            val sb = SpannableStringBuilder(str)
            val fcs = ForegroundColorSpan(Color.parseColor("#799b97"))
            // The start is found by text search in the formatted string, so the first occurrence
            // wins; if the template's fixed text held the nickname earlier, the colour would start
            // there.
            val startIndex = str.indexOf(nickName)

            // EXCLUSIVE_INCLUSIVE lets text appended at the end take the colour, while text
            // inserted before the start does not.
            sb.setSpan(fcs, startIndex, str.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            findViewById<TextView>(R.id.alipay_account).text = sb
        }


        findViewById<LargeButton>(R.id.btn).setOnClickListener {
            val normalDialog = NormalDialog()
            normalDialog.autoDismiss = true
            // okEvent is the only path to doUnbind, so unbinding always needs the user to confirm
            // in this dialog.
            normalDialog.okEvent = {
                doUnbind()
            }
            normalDialog.cancelText = "取消"
            normalDialog.okText = "确定"
            normalDialog.titleText = "确定要解绑支付宝吗"
            normalDialog.contentText = "解绑后无法进行提现操作"
            normalDialog.show(supportFragmentManager, NormalDialog::class.java.name)
        }
    }

    fun doUnbind() {
        showProgress()
        AuthTool().deleteAlipayAuth { isSuccess, errorMessage ->
            dismissProgress()
            if (isSuccess) {
                QChatToast.getInstance().show("已取消绑定")
                finish()
            } else {
                QChatToast.getInstance().show(errorMessage)
            }
        }
    }
}

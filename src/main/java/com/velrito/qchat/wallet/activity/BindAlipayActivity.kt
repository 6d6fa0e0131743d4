/*
 * A screen that binds an Alipay account: the bind button shows progress and starts AuthTool's
 * Alipay authorization, and the callback hides progress, then closes the screen with a toast on
 * success or only shows a toast on failure.
 */
package com.velrito.qchat.wallet.activity

import android.os.Bundle
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.AuthTool

class BindAlipayActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_bind_alipay)

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        findViewById<LargeButton>(R.id.btn_bind).setOnClickListener {
            showProgress()
            // The callback's code and msg are ignored; only success picks the branch, so every
            // error shows the same failure toast.
            AuthTool().alipayAuth { success, code, msg ->
                dismissProgress()
                if (success) {
                    finish()
                    QChatToast.getInstance().show("绑定成功")
                } else {
                    QChatToast.getInstance().show("绑定失败")
                }
            }
        }
    }
}

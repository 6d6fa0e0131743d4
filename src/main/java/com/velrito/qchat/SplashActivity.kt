/*
 * Gates app start on storage and phone-state runtime permissions, then routes the user to the main
 * screen if an account exists or to registration otherwise. onCreate prepares the permission
 * helper and passes the activity to the push agent. onStart then calls launch each time the
 * activity becomes visible, so the request runs again if the user comes back to this screen.
 */
package com.velrito.qchat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.velrito.push.QchatPushAgent
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.register.RegisterActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import org.jetbrains.anko.alert

class SplashActivity : FragmentActivity() {

    private lateinit var rxPermissions : RxPermissions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The helper must be built here in onCreate, because launch reads this lateinit field from
        // onStart and would throw if it were unset.
        rxPermissions = RxPermissions(this)
        QchatPushAgent.INSTANCE.opsInLaunchActivity(this)
    }

    override fun onStart() {
        super.onStart()
        launch()
    }

    @SuppressLint("CheckResult")
    fun launch() {
        // The emitted boolean is true only when all three permissions are granted; one denial
        // takes the alert branch.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                .subscribe {
                    if (it) {
                        if (accountManager.hasAccount) {
                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        } else {
                            val intent = Intent(this, RegisterActivity::class.java)
                            // Registration opened from here hides its back button, since this
                            // screen finishes and leaves nothing behind to return to.
                            intent.putExtra(RegisterActivity.KEY_IS_SHOW_BACK_BTN, false)
                            startActivity(intent)
                        }
                        // Both routes finish the splash so it is dropped from the back stack.
                        finish()
                    } else {
                        val builder = alert("奇聊需要获取存储和电话权限，便于程序的正常使用。", "权限申请") {
                            positiveButton("确定") {
                                finish()
                            }
                        }
                        // With cancel disabled, the only way out of the dialog is the button,
                        // which closes this activity.
                        builder.isCancelable = false
                        builder.show()
                    }
                }
    }
}

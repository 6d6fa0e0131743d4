/*
 * Shows the signed-in account's avatar and name, plus a QR code built from that account's phone
 * number. A title bar's left button closes the screen and its right button opens CaptureActivity.
 * The QR code is built by QRCodeManager and handed back through a callback that puts the bitmap
 * into the image view.
 */
package com.velrito.qchat.account.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.camera.capture.CaptureActivity
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.QRCodeManager

class AccountQRCodeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_qrcode)
        // The current account may be null; the safe calls then pass null to the avatar loader and
        // to the name text.
        val myAccount = accountManager.currentAccount
        val avatar = findViewById<RoundedImageView>(R.id.avatar)
        avatar.loadForAvatar(myAccount?.avatar)

        val name = findViewById<TextView>(R.id.name)
        name.text = myAccount?.name

        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleOverflowClick(view: View) {
                super.onTitleOverflowClick(view)
            }

            override fun onTitleLeftClick(view: View) {
                finish()
            }

            // Opens the capture screen on top of this one; this screen stays on the back stack.
            override fun onTitleRightClick(view: View) {
                startActivity(Intent(this@AccountQRCodeActivity, CaptureActivity::class.java))
            }
        })

        val phone = accountManager.currentAccount?.phone ?: "error"
        // The code is sized to half of DeviceUtils.getWidth(). The callback looks the image view
        // up again rather than holding a reference.
        QRCodeManager.createUserCode(phone, DeviceUtils.getWidth() / 2) { bitmap -> findViewById<ImageView>(R.id.qrcode).setImageBitmap(bitmap) }
    }
}

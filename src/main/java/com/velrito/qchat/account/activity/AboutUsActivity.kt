/*
 * Shows the about screen, where the title bar's left button closes the activity and a label shows
 * the installed version name.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.component.TitleBar

import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        // The version_code string resource is used as a format pattern, so it needs one
        // placeholder for the version name.
        version.text = String.format(resources.getString(R.string.version_code), DeviceUtils.getVersionName(this))
    }
}

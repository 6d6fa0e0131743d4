/*
 * Shows the static help layout. The title bar's left button closes the screen, while its right and
 * overflow handlers only fall through to the interface defaults.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar

class HelpActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)

        // The listener is attached after setContentView, because the title bar view exists only
        // once the layout is inflated.
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(view: View) {
                super.onTitleLeftClick(view)
                finish()
            }

            override fun onTitleRightClick(view: View) {
                super.onTitleRightClick(view)
            }

            override fun onTitleOverflowClick(view: View) {
                super.onTitleOverflowClick(view)
            }
        })


    }
}

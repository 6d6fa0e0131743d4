/*
 * Shows a screen that only inflates activity_account_moment, with no further setup.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity

class CollectionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_moment)
    }
}

/*
 * Shows a vertical list backed by NoticeAdapter under a title bar whose left button closes the
 * screen.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.account.adapter.NoticeAdapter
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar

class NoticeActivity : BaseActivity() {

    /**
     * lateinit, assigned in onCreate before it is attached to the list.
     */
    private lateinit var adapter: NoticeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_notice_activity)

        findViewById<TitleBar>(R.id.titleView).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(view: View) {
                finish()
            }

            // Right-button taps are ignored here, without calling the default handler.
            override fun onTitleRightClick(view: View) {
            }

            override fun onTitleOverflowClick(view: View) {
                super.onTitleOverflowClick(view)
            }
        })

        val listView = findViewById<android.support.v7.widget.RecyclerView>(R.id.list)

        listView.layoutManager = android.support.v7.widget.LinearLayoutManager(this)

        adapter = NoticeAdapter()

        listView.adapter = adapter

        // Fills the list with five fixed entries at creation, two of them empty strings; how each
        // value is rendered is up to NoticeAdapter.
        adapter.add("1")
        adapter.add("2")
        adapter.add("")
        adapter.add("")
        adapter.add("3")
    }
}

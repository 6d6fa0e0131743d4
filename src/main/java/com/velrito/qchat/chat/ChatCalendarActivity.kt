/*
 * Lists months for one chat session, oldest first; tapping one reopens the chat at the time the
 * adapter reports. onCreate looks up the session from its session_id extra before setupMonths
 * fills the list once and scrolls to the newest month.
 */
package com.velrito.qchat.chat

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.sessionManager
import kotlinx.android.synthetic.main.activity_chat_calendar.*
import java.util.ArrayList
import java.util.Calendar

class ChatCalendarActivity : BaseActivity() {

    /**
     * Null when the lookup fails; clicking then does nothing.
     */
    private var session: SessionModel? = null
    private lateinit var adapter: CalendarAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_calendar)
        //初始化session
        val id = intent.getStringExtra("session_id")
        session = sessionManager.getSession(id)

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })
        adapter = CalendarAdapter {
            clicking(it)
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        setupMonths()
    }

    private fun setupMonths() {
        val months = ArrayList<Calendar>()
        val time = Calendar.getInstance()
        time.set(2016, 0, 1, 0, 0, 0)
        while (true) {
            val month = Calendar.getInstance()
            // A fresh copy per entry, since time keeps being advanced; adding time itself would
            // leave every entry pointing at one instance.
            month.timeInMillis = time.timeInMillis
            months.add(month)
            time.add(Calendar.MONTH, 1)
            // Checked after adding, so the month containing now is always listed: if now falls in
            // the third month, three entries result.
            if (time.timeInMillis >= System.currentTimeMillis()) {
                break
            }
        }
        adapter.addAll(months)
        //滚动到最新
        if (adapter.itemCount > 0) {
            list.scrollToPosition(adapter.itemCount - 1)
        }
    }

    private fun clicking(time: Long) {
        session?.let { ChatActivity.launch(this, it.id, it.type, time) }
    }
}

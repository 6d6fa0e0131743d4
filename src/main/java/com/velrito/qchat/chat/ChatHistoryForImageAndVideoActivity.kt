/*
 * Shows every image and video message of one chat session as a four-column grid, with a full-width
 * month header before each month's items. The session id comes from the launch intent or, after
 * recreation, from the saved state, and the activity finishes at once without it. On create it
 * loads the messages, adds the headers, hands the mixed list to ChatHistoryForImageAndVideoAdapter
 * and registers with EventBus. The viewer screen later asks over EventBus where a picture sits on
 * screen, and this activity answers with the matching cell's window position and size.
 */
package com.velrito.qchat.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.getDataFormatYYMM
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.messageManager
import kotlinx.android.synthetic.main.activity_chat_history_for_image_and_video.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatHistoryForImageAndVideoActivity : BaseActivity() {

    companion object {
        private const val KEY_ID = "id"

        /**
         * The id goes in under KEY_ID, the same key onCreate reads back and onSaveInstanceState
         * writes.
         */
        fun launch(context: Activity, id: String) {
            val intent = Intent(context, ChatHistoryForImageAndVideoActivity::class.java)
            intent.putExtra(KEY_ID, id)
            context.startActivity(intent)
        }
    }

    private lateinit var sessionId: String
    private val adapter = ChatHistoryForImageAndVideoAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over the intent, so a recreated activity keeps the id it stored
        // earlier.
        val savedId = if (savedInstanceState != null) savedInstanceState.getString(KEY_ID) else intent.getStringExtra(KEY_ID)
        // Null and empty ids both end the activity before the layout is set, and the return keeps
        // sessionId from being read while unset.
        if (savedId == null || savedId.isEmpty()) {
            finish()
            return
        }

        sessionId = savedId

        setContentView(R.layout.activity_chat_history_for_image_and_video)

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        initImageAndVideoData()
        list.adapter = adapter
        // Four is the column count, and the span lookup below gives headers all four spans.
        val layoutManager = GridLayoutManager(this, 4)
        list.layoutManager = layoutManager
        // Month headers take the full row, media items one cell
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // For the list [header, m1, m2] the spans are 4, 1, 1, so the header fills a row
                // and m1 and m2 share the next one.
                val item = adapter.getItem(position)
                return if (item is MessageModel) 1 else 4
            }
        }

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_ID, sessionId)
        super.onSaveInstanceState(outState)
    }

    private fun initImageAndVideoData() {
        // Passes the largest Long and Int as limits and asks for message types 1 and 2, which the
        // adapter shows as image and video.
        val list = messageManager.getHistoryMessages(sessionId,
                Long.MAX_VALUE, Int.MAX_VALUE, listOf(1, 2))

        // Urgent and self-destructing messages are left out of the history
        val destroyList = list.filter { it.urgent || it.destroy > 0 }
        // Removing from the result requires getHistoryMessages to return a mutable list.
        if (!destroyList.isEmpty())
            list.removeAll(destroyList)
        val dataList = ArrayList<Any>()

        // Insert a month header before the first message of each month
        var identifier = ""
        // A header is added whenever the month string changes. Messages in months A, A, B give [A,
        // m1, m2, B, m3]. If the messages are not grouped by month, the same month can get a
        // second header.
        list.forEach {
            val time = it.sendTime.getDataFormatYYMM()
            if (time != identifier) {
                dataList.add(time)
                identifier = time
            }
            dataList.add(it)
        }
        // Every header is followed by a message, so dataList is empty only when no messages are
        // left after filtering.
        if (dataList.isEmpty()) {
            empty_layout.visibility = View.VISIBLE
            this.list.visibility = View.GONE
        } else {
            empty_layout.visibility = View.GONE
            this.list.visibility = View.VISIBLE
        }
        adapter.reset(dataList)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // obj1 names the requesting activity, obj2 holds the sendTime of the item it shows, and
        // obj3 names the list screen that should answer.
        if ("share_element_request_return" == event.action) {
            val className = event.obj1 ?: return
            // Matching obj3 against this class means only this list replies when other screens
            // also listen for the request.
            if (TextUtils.equals(className as String, "ChatCheckImageAndVideoActivity")
                    && this::class.java.toString() == event.obj3) {
                val position = event.obj2 as Long
                val model = SharedElementModel()

                // GridLayoutManager extends LinearLayoutManager, so this cast gives access to the
                // visible-range queries.
                val layoutManager = list.layoutManager as LinearLayoutManager
                // Only visible cells are searched. If the wanted message has scrolled off screen,
                // model.key stays unset.
                var beginItem = layoutManager.findFirstVisibleItemPosition()
                val end = layoutManager.findLastVisibleItemPosition()
                val location = IntArray(2)
                while (beginItem <= end) {
                    val viewHolder = list.findViewHolderForAdapterPosition(beginItem)
                    val item = adapter.getItem(beginItem)
                    if (item is MessageModel) {
                        val messageModel = item
                        if (viewHolder is ChatHistoryForImageAndVideoAdapter.ImageOrVideoViewHolder) {
                            // sendTime is the key that links a cell to the viewer's request.
                            if (messageModel.sendTime == position) {
                                viewHolder.image.getLocationInWindow(location)
                                model.fromLeft = location[0]
                                model.fromTop = location[1]
                                model.fromWidth = viewHolder.image.measuredWidth
                                model.fromHeight = viewHolder.image.measuredHeight
                                model.key = "image_view"
                            }
                        }
                    }

                    if (beginItem == end) {
                        break
                    }

                    beginItem++
                }

                // An empty key means no visible cell matched, so the reply carries no geometry.
                if (TextUtils.isEmpty(model.key)) {
                    EventBus.getDefault().post(Event("share_element_notice_return_position", className))
                } else {
                    EventBus.getDefault().post(Event("share_element_notice_return_position", className, model))
                }
            }
        }
    }
}

/*
 * Shows a chat's image and video messages as swipeable full-screen pages, starting at the message
 * the caller chose. jumpActivity puts the history id, send time and caller class into the intent.
 * initData reads them back, preferring saved state after recreation. It then loads the history,
 * drops urgent and burn-after-reading messages and picks the start index. The base class pulls
 * pages through getItemCount, getViewHolder and instantiateItem, and setEvent reports the visible
 * page back.
 */
package com.velrito.qchat.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v7.widget.AppCompatImageView
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.gallery.gallerypager.ScaleViewPager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.ui.activity.CheckImageAndVideoActivity

/**
 * 聊天中图片和视频消息的大图查看页面
 */
class ChatCheckImageAndVideoActivity : CheckImageAndVideoActivity() {
    companion object {
        const val KEY_TIME = "send_time"
        private const val KEY_ID = "id"
        private const val KEY_SOURCE = "source"
        const val TAG = "ChatCheckImageAndVideoActivity"
        /**
         * 跳转到大图查看页面,并指定显示的消息
         * @param context        Activity
         * @param id             用于查询历史消息的id
         * @param sendTime       要显示的消息的发送时间
         * @param sharedElements 共享元素转场动画用到的View
         */
        fun jumpActivity(context: Activity, id: String, sendTime: Long, vararg sharedElements: Pair<View, String>) {
            val intent = Intent(context, ChatCheckImageAndVideoActivity::class.java)
            intent.putExtra(KEY_ID, id)
            intent.putExtra(KEY_TIME, sendTime)
            // Records the caller's class name, which setEvent later sends back in its event.
            intent.putExtra(KEY_SOURCE, context.javaClass.toString())
            CheckImageAndVideoActivity.getSharedElementsIntent(intent, 0, *sharedElements)
            context.startActivity(intent)
            // Zero animation resources suppress the default window transition right after launch.
            context.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewPager()
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener { this.onBackPressed() }
        tag = TAG
    }

    private lateinit var messages: MutableList<MessageModel>
    private lateinit var id: String
    private lateinit var source: String
    private var firstTimeToMessage: Long = 0

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // Saved state wins over the intent, so after recreation the pager reopens at the page that
        // was showing, whose send time onSaveInstanceState stored, not the one first tapped.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString(KEY_ID)
            source = savedInstanceState.getString(KEY_SOURCE)
            firstTimeToMessage = savedInstanceState.getLong(KEY_TIME)
        } else {
            id = intent.getStringExtra(KEY_ID)
            source = intent.getStringExtra(KEY_SOURCE)
            firstTimeToMessage = intent.getLongExtra(KEY_TIME, 0)
        }
        // Maximum bounds ask for the whole history of this id, limited to message types 1 and 2.
        messages = messageManager.getHistoryMessages(id,
                Long.MAX_VALUE, Integer.MAX_VALUE, listOf(1, 2))
        // 紧急消息和阅后即焚消息不在大图中显示
        val vMessages: MutableList<MessageModel> = mutableListOf()
        for (e in messages) {
            if (e.urgent || e.destroy > 0) vMessages.add(e)
        }
        if (!vMessages.isEmpty()) {
            // Removal happens after the loop, so the list is never changed while it is being
            // iterated.
            messages.removeAll(vMessages)
        }
        // indexOfFirst gives -1 when no remaining message has that send time, for example when it
        // was filtered out, and max turns that into page 0.
        index = Math.max(0, messages.indexOfFirst {
            it.sendTime == firstTimeToMessage
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ID, id)
        outState.putString(KEY_SOURCE, source)
        val vp = findViewById<ScaleViewPager>(R.id.viewpager)
        outState.putLong(KEY_TIME, messages[vp.currentItem].sendTime)
        super.onSaveInstanceState(outState)

    }

    override fun getItemCount(): Int = messages.size

    override fun instantiateItem(viewHolder: CheckImageAndVideoActivity.ImageViewHolder, position: Int) =
            viewHolder.bind(messages[position])

    override fun instantiateItem(viewHolder: CheckImageAndVideoActivity.VideoViewHolder, position: Int) =
            viewHolder.bind(messages[position])

    /**
     * Type 2 messages reuse pooled video holders by position modulo pool size, so position 5 with
     * 3 holders gets holder 2.
     */
    override fun getViewHolder(position: Int): CheckImageAndVideoActivity.ViewHolder =
        if (messages[position].type == 2) {
            adapter.videoViews[position % adapter.videoViews.size]
        } else {
            adapter.imageViews[position % adapter.videoViews.size]
        }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * The event carries the visible page's send time and the caller class string saved at launch.
     */
    override fun setEvent(): Event = Event("share_element_request_return",
            "ChatCheckImageAndVideoActivity", messages[findViewById<ScaleViewPager>(R.id.viewpager).currentItem].sendTime,
            source)
}

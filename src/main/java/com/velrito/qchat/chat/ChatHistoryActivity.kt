/*
 * Shows one session's message history. The search bar switches between a module panel with
 * calendar and media buttons and a result list. Keywords are searched off the main thread, and the
 * results are pushed into ChatHistoryAdapter. When a scroll settles at the bottom, the last search
 * is run again and its results are appended. The session is read once in onCreate from the
 * "session_id" extra. If it is null, searching and both buttons do nothing.
 */
package com.velrito.qchat.chat

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChatHistoryActivity : BaseActivity(), View.OnClickListener {

    lateinit var adapter: ChatHistoryAdapter
    internal var session: SessionModel? = null
    /**
     * Holds the last keywords accepted by loadResults, which the scroll listener reuses to load
     * more. It stays null until a non-empty search runs, so scrolling before then returns early.
     */
    private var keywords: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_history)

        // 获取最新的会话信息
        val sessionId = intent.getStringExtra("session_id")
        val sessionManager = sessionManager
        session = sessionManager.getSession(sessionId)
        // 标题栏
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        // 搜索栏
        findViewById<SearchBar>(R.id.search_bar).setOnSearchListener(object : SearchBar.OnSearchListener {
            override fun onSearchStart() {
                // 显示搜索结果
                findViewById<ConstraintLayout>(R.id.module_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.list).visibility = View.VISIBLE
            }

            override fun onSearchStop() {
                // 显示功能模块
                findViewById<ConstraintLayout>(R.id.module_layout).visibility = View.VISIBLE
                adapter.clear()
                findViewById<RecyclerView>(R.id.list).visibility = View.GONE
                // Hidden explicitly so the empty-result background does not stay over the restored
                // module panel.
                findViewById<View>(R.id.background).visibility = View.GONE
            }

            override fun onSearch(keywords: String) {
                loadResults(keywords)
            }
        })

        // 搜索结果
        adapter = ChatHistoryAdapter()
        // 监听结果
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // Acts as the empty-state view. Only onChanged is overridden, so it updates on
                // whole-list change notifications and not on range inserts or removals.
                findViewById<View>(R.id.background).visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
            }
        })

        val llm = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).layoutManager = llm
        // Zero durations make changed and removed rows update at once, with no animation.
        findViewById<RecyclerView>(R.id.list).itemAnimator!!.changeDuration = 0
        findViewById<RecyclerView>(R.id.list).itemAnimator!!.removeDuration = 0
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Loading more starts only when a scroll comes to rest and the list has items.
                if (llm.itemCount == 0 || newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return
                }

                // 判断是否已经滚动到底部
                val lastPosition = llm.findLastVisibleItemPosition()
                // Only a fully scrolled list continues. For example, with 20 items the last
                // visible position must be 19.
                if (lastPosition != llm.itemCount - 1) {
                    return
                }

                loadResults(keywords, true)
            }
        })

        //  日历
        findViewById<LargeButton>(R.id.calendar).setOnClickListener(this)
        //  媒体文件
        findViewById<LargeButton>(R.id.media).setOnClickListener(this)
    }

    override fun onBackPressed() {
        val visibility = findViewById<ConstraintLayout>(R.id.module_layout).visibility
        // A hidden module panel means search mode is on. Back then leaves search mode and returns
        // to the panel instead of closing the activity.
        if (visibility == View.GONE) {
            findViewById<ConstraintLayout>(R.id.module_layout).visibility = View.VISIBLE
            adapter.clear()
            findViewById<View>(R.id.background).visibility = View.GONE
            findViewById<RecyclerView>(R.id.list).visibility = View.GONE
            return
        }

        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.calendar -> if (session != null) {
                val intent = Intent(this, ChatCalendarActivity::class.java)
                intent.putExtra("session_id", session!!.id)
                startActivity(intent)
            }
            R.id.media -> if (session != null) ChatHistoryForImageAndVideoActivity.launch(this, session!!.id)
        }
    }

    /**
     * 加载搜索结果
     */
    private fun loadResults(keywords: String?, more: Boolean = false) {
        // A null or empty keyword, or a missing session, does nothing and leaves the stored
        // keywords unchanged.
        if (keywords.isNullOrEmpty() || session == null) {
            return
        }

        this.keywords = keywords
        val offset = if (more) adapter.itemCount else 0
        doAsync {
            // The query receives the keywords, the offset (the adapter's current item count when
            // loading more, else 0) and the session id.
            val messages = messageManager.searchMessages(keywords!!, offset, session!!.id)
            for (msg in messages) {
                println(msg.content)
            }
            // The list is changed only on the UI thread. A new search replaces all rows, while a
            // load-more call appends to them.
            uiThread {
                // The adapter gets the keywords together with these results, so rows bound from
                // them render the same words.
                adapter.setKeywords(keywords!!)
                if (!more) {
                    adapter.reset(messages)
                } else {
                    adapter.addAll(messages)
                }
            }
        }
    }
}

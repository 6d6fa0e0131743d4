/*
 * Displays a feed of VoiceimgModel items in a two-column staggered grid, kept newest first:
 * refresh queries relative to the first row and paging relative to the last. On entry it shows up
 * to 20 items from the local database, or a single placeholder item, and then asks voiceimgManager
 * for newer ones. Pull-to-refresh and an "event_voiceimg_added" EventBus event trigger the same
 * refresh. Stopping a scroll at the bottom requests older items. Glide image requests pause while
 * the user drags, and the shared AudioPlayer is released on destroy.
 */
package com.velrito.qchat.voiceimg.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.GlideApp
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.voiceimg.AudioPlayer
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgGlobalAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VoiceimgGlobalActivity : BaseActivity() {

    /**
     * Shared by every load path; refresh reads its first item and paging its last, so the rows
     * must stay ordered newest first.
     */
    private var adapter = VoiceimgGlobalAdapter()
    private var isLoadingMore = false

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, VoiceimgGlobalActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceimg_global)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        // A zero change duration makes item updates redraw at once instead of cross-fading.
        findViewById<RecyclerView>(R.id.voiceimg_recycler_global).itemAnimator!!.changeDuration = 0L
        findViewById<RecyclerView>(R.id.voiceimg_recycler_global).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.voiceimg_recycler_global).adapter = adapter
        findViewById<RecyclerView>(R.id.voiceimg_recycler_global).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // With no rows there is nothing to page from, so scroll events neither load nor
                // touch Glide.
                if (adapter.itemCount == 0) {
                    return
                }
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // reached the bottom: load older items
                        if (!findViewById<RecyclerView>(R.id.voiceimg_recycler_global).canScrollVertically(1)) {
                            loadWhenMore()
                        }
                        GlideApp.with(this@VoiceimgGlobalActivity).resumeRequests()
                    }
                    // Pausing Glide requests while dragging avoids image work mid-gesture;
                    // settling, idle and any other state resume them.
                    RecyclerView.SCROLL_STATE_DRAGGING -> GlideApp.with(this@VoiceimgGlobalActivity).pauseRequests()
                    RecyclerView.SCROLL_STATE_SETTLING -> GlideApp.with(this@VoiceimgGlobalActivity).resumeRequests()
                    else -> GlideApp.with(this@VoiceimgGlobalActivity).resumeRequests()
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.voiceimg_refresh).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadWhenRefresh()
            }
        })
        loadWhenEnter()
        // Paired with the unregister in onDestroy, so events stop reaching the activity once it is
        // gone.
        EventBus.getDefault().register(this)
    }

    private fun loadWhenEnter() {
        // gtTime 0 with gt = true asks the database for up to 20 items created after time 0.
        val localData = voiceimgManager.getVoiceimgsFromDatabase(time = 0L, after = true, count = 20)
        if (localData.size == 0) {
            // placeholder item shown while nothing is cached
            val voiceimgModel = VoiceimgModel()
            // Only the id is set on this item; every other field keeps VoiceimgModel's defaults.
            voiceimgModel.id = "我是空数据"
            adapter.add(voiceimgModel)
        } else {
            adapter.addAll(localData)
        }
        // Runs after the local rows are in place, so the network query starts from the first of
        // them.
        loadWhenRefresh()
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the refresh can touch views directly; events
     * with any other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVoiceimgAdded(event: Event) {
        if (event.action == "event_voiceimg_added") {
            loadWhenRefresh()
        }
    }

    private fun loadWhenRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.voiceimg_refresh).isRefreshing = true
        // Example: if the top row was created at 1000, this asks for up to 20 items with gt = true
        // relative to 1000; an empty adapter asks from 0.
        val time = if (adapter.itemCount > 0) adapter.getItem(0).createdTime else 0L
        voiceimgManager.getVoiceimgs(time = time, after = true, count = 20) { success, data ->
            if (success) {
                if (data != null && data.isNotEmpty()) {
                    val mData = ArrayList<VoiceimgModel>()
                    mData.addAll(data)
                    // the last item is the newest one already shown: prepend only the rest
                    if (mData.last().createdTime == time) {
                        mData.removeAt(mData.size - 1)
                        adapter.addAll(0, mData)
                    } else {
                        adapter.reset(mData)
                    }
                    // Jumps to the top so new rows are visible; this only happens when data
                    // arrived.
                    findViewById<RecyclerView>(R.id.voiceimg_recycler_global).scrollToPosition(0)
                }
            } else {
                // On failure the current rows stay as they are and a short toast appears.
                Toast.makeText(this@VoiceimgGlobalActivity, "刷新失败", Toast.LENGTH_SHORT).show()
            }
            // The spinner is cleared in every outcome, including a successful empty response.
            findViewById<SwipeRefreshLayout>(R.id.voiceimg_refresh).isRefreshing = false
        }
    }

    private fun loadWhenMore() {
        if (isLoadingMore) return
        isLoadingMore = true
        // The last row is the oldest one shown; gt = false asks for items on the other side of its
        // time.
        val time = if (adapter.itemCount > 0) adapter.getItem(adapter.itemCount - 1).createdTime else 0L
        voiceimgManager.getVoiceimgs(time = time, after = false, count = 20) { success, data ->
            isLoadingMore = false
            val res = if (success) data else voiceimgManager.getVoiceimgsFromDatabase(time = time, after = false, count = 20)
            if (res != null && res.isNotEmpty()) {
                // The new rows are appended after the oldest one.
                adapter.addAll(res)
            } else {
                // A null or empty result adds nothing and shows a short toast instead.
                Toast.makeText(this@VoiceimgGlobalActivity, "没有更多了", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared AudioPlayer instance when this screen is destroyed.
        AudioPlayer.INSTANCE.release()
        EventBus.getDefault().unregister(this)
    }
}

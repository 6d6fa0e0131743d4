/*
 * Shows a scrolling list of voice-image posts for one account id, which defaults to the signed-in
 * user. Items come first from the local database and then from the network. Pull-to-refresh adds
 * newer items at the top, and reaching the bottom adds older ones. Search swaps in a temporary
 * result list and restores the previous one when it ends. Like, comment, share and delete actions
 * go through voiceimgManager. EventBus messages keep the shown items in step with posts that are
 * added, changed or deleted elsewhere.
 */
package com.velrito.qchat.account.activity

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.launch
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareVoiceImgDialog
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgAdapter
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgContentView

import kotlinx.android.synthetic.main.account_my_voice_activity.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

class MyVoiceImgActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key that carries the account id whose posts are listed; launch writes it
         * and initData reads it.
         */
        private const val PARAM_FRIEND_ID = "param_friend_id"
        /**
         * Page size passed to every database and network fetch.
         */
        private const val MAX_LIST_COUNT = 30

        /**
         * Starts the screen for the given id; an empty or missing id is handled by initData's
         * fallback.
         */
        fun launch(context: Context, id: String) {
            Intent(context, MyVoiceImgActivity::class.java)
                    .apply { putExtra(PARAM_FRIEND_ID, id) }
                    .run { context.startActivity(this) }
        }
    }

    private lateinit var id: String
    private lateinit var layoutManager: RecyclerView.LayoutManager
    /**
     * True while a search is active; the scroll listener checks it so that paging does not add
     * older items into search results.
     */
    private var searching = false
    private var loadingMore = false
    /**
     * Adapter position of the item whose media may be playing; -1 means none, and the scroll
     * checks reset it when that row's view is gone.
     */
    private var currentPlayingIndex = -1
    /**
     * Lazy so the adapter is built once, on first use in onCreate; each lambda sends a row action
     * to a method of this activity.
     */
    private val adapter: VoiceimgAdapter by lazy {
        VoiceimgAdapter(
                { likeVoiceimg(it) },
                { showCommentDialog(it) },
                { voiceimg, comment -> showCommentDialog(voiceimg, comment) },
                { shareVoiceimg(it) },
                { showFriendDetail(it) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_my_voice_activity)
        // Registers for onEventBus; onDestroy unregisters, so the two calls must stay paired.
        EventBus.getDefault().register(this)

        // Must run before loadWhenEnter and the search listener, because both read the lateinit
        // id.
        initData()

        titleView.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                onBackPressed()
            }
        })
        layoutManager = LinearLayoutManager(this)
        list.layoutManager = layoutManager
        list.adapter = adapter
        refresh_layout.setOnRefreshListener { loadWhenRefresh() }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // reached the bottom while idle: load older items
                if (adapter.items.isNotEmpty() && newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // canScrollVertically(1) is false only when the list cannot move further down,
                    // which means the last row is fully reached.
                    if (!list.canScrollVertically(1)) {
                        if (!searching) {
                            loadWhenMore()
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll step, so playback stops as soon as the playing row mostly
                // leaves the screen.
                checkStopVideo()
                checkStopAudio()
            }
        })
        loadWhenEnter()

        search_bar.setOnSearchListener(object : SearchBar.OnSearchListener {
            // Snapshot of the normal list taken when search starts, so onSearchStop can put it
            // back after results replaced it.
            var voiceImgs: List<VoiceimgModel>? = null
            override fun onSearchStart() {
                // Pull-to-refresh is turned off during search, so a refresh cannot mix new items
                // into the search results.
                refresh_layout.isEnabled = false
                voiceImgs = adapter.items.toList()
                adapter.clear()
                searching = true
                empty.visibility = View.GONE
            }

            override fun onSearchStop() {
                refresh_layout.isEnabled = true
                if (voiceImgs != null) {
                    adapter.reset(voiceImgs!!)
                }
                empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
                searching = false
            }

            override fun onSearch(keywords: String) {
                // Asks for every match at once with a limit of Int.MAX_VALUE starting at 0; a null
                // result leaves the list unchanged.
                val list = voiceimgManager.searchVoiceimg(id, keywords, Int.MAX_VALUE, 0)
                if (list != null) {
                    adapter.reset(list)
                }
                empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
                searching = true
            }

        })

    }

    private fun initData() {
        // Falls back to the signed-in user's phone, and then to an empty string, so id is always
        // set.
        id = intent.getStringExtra(PARAM_FRIEND_ID) ?: (accountManager.currentAccount?.phone ?: "")
        // Elvis binds tighter than !=, so with no signed-in account the id is compared to "error",
        // and the title changes whenever the id is not the user's own.
        if (id != accountManager.currentAccount?.phone ?: "error") {
            titleView.setTitle("TA的看见")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun checkStopVideo() {
        // Skips the check unless this adapter is attached, such as before onCreate has set it.
        if (list.adapter != adapter) return
        val view = layoutManager.findViewByPosition(currentPlayingIndex)
        if (view != null) {
            val content = view.findViewById<VoiceimgContentView?>(R.id.content)
            if (content != null) {
                if (!content.isVideo()) return
                val r = Rect()
                content.getLocalVisibleRect(r)
                // Stops when less than a quarter of the view is visible. For example, with a
                // height of 400 and a visible height of 90, 90 < 100, so playback stops.
                if (r.height() < content.height / 4) {
                    content.stopVideo()
                    currentPlayingIndex = -1
                } else if (r.top < 0 || r.bottom > content.height) {
                    content.stopVideo()
                    currentPlayingIndex = -1
                }
            }
        } else {
            currentPlayingIndex = -1
        }
    }

    /**
     * Same visibility rule as checkStopVideo, applied to audio content.
     */
    private fun checkStopAudio() {
        if (list.adapter != adapter) return
        val view = layoutManager.findViewByPosition(currentPlayingIndex)
        if (view != null) {
            val content = view.findViewById<VoiceimgContentView?>(R.id.content)
            if (content != null) {
                if (!content.isAudio()) return
                val r = Rect()
                content.getLocalVisibleRect(r)
                if (r.height() < content.height / 4) {
                    content.stopAudio()
                    currentPlayingIndex = -1
                } else if (r.top < 0 || r.bottom > content.height) {
                    content.stopAudio()
                    currentPlayingIndex = -1
                }
            }
        } else {
            currentPlayingIndex = -1
        }
    }


    private fun loadWhenEnter() {
        val voiceimgs = voiceimgManager.getVoiceimgsFromDatabase(
                id, 0, true,
                MAX_LIST_COUNT)
        // Cached rows are shown at once; the network refresh that follows then replaces them or
        // adds to them.
        adapter.addAll(voiceimgs)
        loadWhenRefresh()
    }

    private fun loadWhenRefresh() {
        refresh_layout.isRefreshing = true
        // The cursor is the newest shown item's time; with an empty list it is 0 and the direction
        // flag is true, so the fetch asks for newer items.
        val lastCreatedTime =
                if (adapter.itemCount > 0) {
                    adapter.getItem(0).createdTime
                } else {
                    0L
                }
        voiceimgManager.getVoiceimgs(id, lastCreatedTime, true,
                MAX_LIST_COUNT) { success, voiceimgs ->
            if (success) {
                if (voiceimgs != null && voiceimgs.isNotEmpty()) {
                    val mutableList = voiceimgs.toMutableList()
                    // the boundary item is already shown, so only the newer ones are prepended
                    if (mutableList.last().createdTime == lastCreatedTime) {
                        mutableList.removeAt(mutableList.size - 1)
                        adapter.addAll(0, mutableList)
                    } else {
                        adapter.reset(mutableList)
                    }
                    // A successful but empty result leaves the list and the empty view untouched.
                    empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
                    list.scrollToPosition(0)
                }
            } else {
                toast("刷新失败")
            }
            // Cleared on success and on failure, so the spinner never stays on.
            refresh_layout.isRefreshing = false
        }
    }

    private fun loadWhenMore() {
        // The cursor is the oldest shown item's time, with the direction flag false, so the fetch
        // asks for older items.
        if (loadingMore) return
        loadingMore = true
        val lastCreatedTime = if (adapter.itemCount > 0) adapter.getItem(adapter.itemCount - 1).createdTime else 0L
        voiceimgManager.getVoiceimgs(id, lastCreatedTime, false,
                MAX_LIST_COUNT) { success, voiceimgs ->
            loadingMore = false
            // fall back to the local database when the request fails
            val voiceimgs = if (!success) {
                voiceimgManager.getVoiceimgsFromDatabase(
                        id, lastCreatedTime, false,
                        MAX_LIST_COUNT)
            } else voiceimgs
            if (voiceimgs != null && voiceimgs.isNotEmpty()) {
                adapter.addAll(voiceimgs)
            } else {
                toast("没有更多了")
            }
        }
    }

    fun likeVoiceimg(voiceimg: VoiceimgModel) {
        val likes = voiceimg.likes
        // Blocks a repeat like when the likes already contain the signed-in user's id.
        if (likes != null && likes.contains(accountManager.currentAccount?.phone ?: "")) {
            toast("已经赞过了")
            return
        }
        showProgress("正在处理...")
        voiceimgManager.likeVoiceimg(voiceimg) { success, msg ->
            if (success) {
                // Fetches the post again after success; the callback here ignores the result.
                voiceimgManager.getVoiceimg(voiceimg.id) { _, _ -> }
                toast("点赞成功")
            } else {
                toast(msg ?: "点赞失败")
            }
            dismissProgress()
        }
    }

    fun showCommentDialog(voiceimg: VoiceimgModel, origin: VICommentModel? = null) {
        val d = EditCommentDialog().apply {
            if (origin != null) {
                // The hint names the author of the comment being replied to; with no origin the
                // dialog keeps its default hint.
                hintStr = "回复 ${friendManager.getFriend(origin.sender).displayName}:"
            }
            setListener {
                commentVoiceimg(voiceimg, it, origin)
                close()
            }
        }
        d.show(supportFragmentManager, "CommentVoiceimg")
    }

    fun shareVoiceimg(voiceimg: VoiceimgModel) {
        // The delete callback receives the dialog so that deleteVoiceimg can dismiss it when the
        // request finishes.
        ShareVoiceImgDialog.newInstance(voiceimg.id, object : ShareVoiceImgDialog.OnListener {
            override fun onListener(code: Int, codeStr: String?) {
            }

            override fun delete(dialog: ShareVoiceImgDialog) {
                deleteVoiceimg(voiceimg, dialog)
            }
        }, true).show(supportFragmentManager, "ShareVoiceimg")
    }

    private fun commentVoiceimg(voiceimg: VoiceimgModel, text: String, origin: VICommentModel? = null) {
        showProgress("正在处理...")
        // origin is passed through, so a non-null value sends the text as a reply to that comment.
        voiceimgManager.sendVoiceimgComment(text, voiceimg.id, origin) { success, msg ->
            if (success) {
                voiceimgManager.getVoiceimg(voiceimg.id) { _, _ -> }
                toast("评论成功")
            } else {
                toast(msg ?: "评论失败")
            }
            dismissProgress()
        }
    }

    private fun deleteVoiceimg(voiceimg: VoiceimgModel, dialog: ShareVoiceImgDialog) {
        showProgress("正在处理...")
        voiceimgManager.deleteVoiceimg(voiceimg) { success, msg ->
            if (success) {
                // The row is removed here only; a matching deleted event would find no row and do
                // nothing.
                adapter.remove(voiceimg)
            } else {
                toast(msg ?: "删除失败")
            }
            // The dialog is dismissed whether or not deletion succeeded.
            dialog.dismiss()
            dismissProgress()
        }
    }

    fun showFriendDetail(phone: String) {
        // Looks up the friend record for the phone and opens its detail screen through the launch
        // extension.
        friendManager.getFriend(phone).run { launch(this@MyVoiceImgActivity) }
    }

    /**
     * MAIN thread mode lets the adapter be changed directly inside the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_voiceimg_added" -> {
                val voiceimg = event.obj1 as? VoiceimgModel
                if (voiceimg != null) {
                    adapter.add(0, voiceimg)
                    list.smoothScrollToPosition(0)
                }
            }
            "event_voiceimg_info_changed" -> {
                val voiceIMg = event.obj1 as? VoiceimgModel
                if (voiceIMg != null) {
                    // Linear scan by id; a post that is not shown is ignored.
                    val pos = (0 until adapter.itemCount).find {
                        voiceIMg.id == adapter.getItem(it).id
                    }
                    if (pos != null) {
                        adapter.set(pos, voiceIMg)
                    }
                }
            }
            "event_voiceimg_deleted" -> {
                // The local id shadows the field; this event carries a post id as a String in
                // obj1.
                val id = event.obj1 as String
                val pos = (0 until adapter.itemCount).find {
                    id == adapter.getItem(it).id
                }
                if (pos != null) {
                    adapter.remove(pos)
                }
            }
        }
    }

    override fun onBackPressed() {
        // While searching, back first leaves search and restores the list; only a second press
        // closes the screen.
        if (searching) {
            search_bar.quit()
        } else {
            super.onBackPressed()
        }
    }

}

/*
 * Shows one account's circle moments in a refreshable, pageable list, with search and actions for
 * sharing, commenting, collecting, liking and deleting each moment. The list is first filled from
 * the local database and then refreshed through the circle manager's network call. Older pages are
 * appended when scrolling stops at the bottom. Searching swaps the contents for results and
 * restores a snapshot on exit, and the searching flag steers paging to the query instead of the
 * feed. EventBus events keep items in sync and answer shared-element return requests, so the
 * activity registers in onCreate and unregisters in onDestroy.
 */
package com.velrito.qchat.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.circle.CircleCheckImageAndVideoActivity
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentDetailActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareCircleMomentDialog

import kotlinx.android.synthetic.main.activity_account_moment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Start it through launch so the account id extra is present, because onCreate reads it with no
 * fallback.
 */
class AccountMomentActivity : BaseActivity() {

    /**
     * Holds the moments shown; loading, paging and event handlers all go through it, and its item
     * count is the search paging offset.
     */
    private lateinit var adapter: MomentAdapter

    private lateinit var accountId: String

    /**
     * True between onSearchStart and onSearchStop or a back press; decides whether bottom-of-list
     * paging queries search results or the account feed.
     */
    private var searching: Boolean = false
    private var isLoadingMore = false
    /**
     * Last query typed, kept so scroll paging can fetch further pages of the same query.
     */
    private var keywords: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_moment)
        accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID)
        // The five callbacks route item actions (share, comment, collect, like, media tap) back to
        // this activity's handlers.
        adapter = MomentAdapter({
            shareMoment(it)
        }, {
            commentMoment(it)
        }, {
            collectMoment(it)
        }, {
            likeMoment(it)
        }, { view, moment, index ->
            sharingElement(view, moment, index)
        })

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        /*搜索条*/
        search_bar.setOnSearchListener(object : SearchBar.OnSearchListener {

            // Snapshot of the feed taken when search begins and restored when it ends, so the
            // earlier list returns without reloading.
            var moments: List<CircleMomentModel>? = null

            // Pull-to-refresh is disabled while searching, since a refresh would replace the
            // search results with the feed.
            override fun onSearchStart() {
                refresh_layout.isEnabled = false
                searching = true
                // Copied into a new list before clear, so clearing the adapter cannot empty the
                // snapshot.
                moments = ArrayList(adapter.items)
                adapter.clear()
                empty.visibility = View.GONE
            }

            override fun onSearchStop() {
                refresh_layout.isEnabled = true
                searching = false
                if (moments != null) {
                    adapter.reset(moments!!)
                }
                empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
            }

            // Fetches the first 20 results at offset 0 and replaces the list; a null result leaves
            // the contents and empty view unchanged.
            override fun onSearch(keywords: String) {
                this@AccountMomentActivity.keywords = keywords
                val list = circleManager.searchMoment(accountId, keywords, 20, 0)
                if (list != null) {
                    adapter.reset(list)
                    empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
        /*列表*/
        list.layoutManager = LinearLayoutManager(this)
        list.itemAnimator = null
        list.adapter = adapter
        // Pages in more items when scrolling stops at the bottom.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!list.canScrollVertically(1)) {
                        // If the list cannot scroll up either, all items fit on screen and nothing
                        // more is requested.
                        if (!list.canScrollVertically(-1)) {
                            return
                        }
                        if (searching) {
                            val kw = keywords
                            if (kw != null) {
                                // Uses the current item count as offset: with 40 items shown, it
                                // asks for results from 40 onward, 20 at a time.
                                val list = circleManager.searchMoment(accountId, kw, 20,
                                        adapter.itemCount)
                                if (list != null) {
                                    adapter.addAll(list)
                                }
                            }
                        } else {
                            loadWhenMore()
                        }
                    }
                }
            }
        })
        refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadWhenRefresh()
            }
        })
        loadWhenEnter()
        // Paired with unregister in onDestroy; onEventBus is delivered on the main thread.
        EventBus.getDefault().register(this)
    }

    /**
     * While searching, back leaves search mode instead of closing the activity.
     */
    override fun onBackPressed() {
        if (searching) {
            searching = false
            search_bar.quit()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows up to 20 cached moments at once, then starts a network refresh.
     */
    private fun loadWhenEnter() {

        val list = circleManager.getMomentsForUserFromDatabase(accountId, 0, true, 20)
        adapter.addAll(list)
        ensureEmpty()
        loadWhenRefresh()
    }

    /**
     * Asks for moments newer than the first shown item's creation time, or time 0 when the list is
     * empty, and merges them at the top.
     */
    private fun loadWhenRefresh() {
        refresh_layout.isRefreshing = true
        val time = if (adapter.itemCount > 0) adapter.getItem(0).createdTime else 0L
        circleManager.getMomentsForUser(accountId, time, true, 20) { success, list ->
            if (success) {
                if (list != null && !list.isEmpty()) {
                    val ll = ArrayList<CircleMomentModel>(list)
                    // If the oldest returned moment shares the current first item's creation time,
                    // the page overlaps the list: the old first item is dropped and the page
                    // inserted in its place. For example, a first item at time 100 and a page
                    // ending at 100 keep everything below. Otherwise the list is replaced by the
                    // page alone.
                    if (ll.last().createdTime == time) {
                        adapter.remove(0)
                        adapter.addAll(0, ll)
                    } else {
                        adapter.reset(ll)
                    }
                    this@AccountMomentActivity.list.scrollToPosition(0)
                }

            } else {
                Toast
                        .makeText(this, "刷新失败", Toast.LENGTH_SHORT)
                        .show()
            }
            // Runs for success and failure alike, so the empty view and spinner are always
            // updated.
            ensureEmpty()
            refresh_layout.isRefreshing = false
        }
    }

    /**
     * Requests 20 moments older than the last shown item, falling back to the database on network
     * failure.
     */
    private fun loadWhenMore() {
        if (isLoadingMore) return
        isLoadingMore = true
        val time = if (adapter.itemCount > 0) adapter.getItem(adapter.itemCount - 1).createdTime else 0L
        circleManager.getMomentsForUser(accountId, time, false, 20) { success, list ->
            isLoadingMore = false
            var ll: Collection<CircleMomentModel>? = null
            if (success) {
                ll = list
            }

            if (!success) {
                // Uses the same time cursor and page size as the network request.
                ll = circleManager.getMomentsForUserFromDatabase(accountId, time, false, 20)
            }
            // A null or empty page from either source shows a no-more toast and leaves the list as
            // it is.
            if (ll == null || ll!!.isEmpty()!!) {
                Toast
                        .makeText(this, "没有更多了", Toast.LENGTH_SHORT)
                        .show()
            } else {
                adapter.addAll(ll!!)
            }
            ensureEmpty()
        }
    }

    /**
     * Called after every load so the empty view tracks the adapter.
     */
    private fun ensureEmpty() {
        empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Opens the share and actions dialog; only its delete callback does work here.
     */
    private fun shareMoment(moment: CircleMomentModel) {
        val me = accountManager.currentAccount?.phone ?: "error"
        val c = circleManager.getCircle(moment.circleId)
        // True only when the moment's circle is found and either has type 0 or the moment's sender
        // is the current account's phone; an unknown circle gives false.
        val currentCircle = c != null && ((c.type == 0) || (moment.sender == me))
        val d = ShareCircleMomentDialog.newInstance(moment.id, 0, currentCircle)
        d.setListener(object : ShareCircleMomentDialog.OnListener {
            override fun delete() {
                deleteMoment(moment)
            }

            override fun stick() {}

            override fun onListener(code: Int, codeStr: String?) {}
        })
        d.onlyShow(this, "shareCircleMomentDialog")
    }

    private fun commentMoment(moment: CircleMomentModel) {
        val d = EditCommentDialog()
        // The dialog stays open while sending. It closes and the detail page opens only on
        // success; a failure shows the returned message if there is one.
        d.setListener(fun(text: String) {
            showProgress("")
            circleManager.sendComment(text, moment, fun(succ: Boolean, message: String?) {
                dismissProgress()
                if (!succ) {
                    message?.let {
                        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                d.close()
                MomentDetailActivity.launch(this, moment.id)
            })
        })
        d.show(supportFragmentManager, "editCommentDialog")
    }

    /**
     * Toggles collection: when the current phone is already in collects the call removes it,
     * otherwise it adds it, and the toast text follows that direction.
     */
    private fun collectMoment(moment: CircleMomentModel) {
        showProgress()
        val collects = moment.collects
        val me = accountManager.currentAccount?.phone ?: "error"
        val collect = !collects.contains(me)
        circleManager.setMomentCollect(moment, collect) succ@ { result, message ->
            dismissProgress()
            if (collect) {
                val msg = if (result) "收藏成功" else message ?: "收藏失败"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                return@succ
            }
            val msg = if (result) "取消收藏成功" else message ?: "取消收藏失败"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same toggle as collectMoment, applied to the likes list.
     */
    private fun likeMoment(moment: CircleMomentModel) {
        showProgress()
        val likes = moment.likes
        val me = accountManager.currentAccount?.phone ?: "error"
        val like = !likes.contains(me)
        circleManager.setMomentLike(moment, like) succ@ { result, message ->
            dismissProgress()
            if (like) {
                val msg = if (result) "点赞成功" else message ?: "点赞失败"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                return@succ
            }
            val msg = if (result) "取消点赞成功" else message ?: "取消点赞失败"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reports the result only; this activity removes items from the list only in the
     * moment-deleted event handler.
     */
    private fun deleteMoment(moment: CircleMomentModel) {
        showProgress()
        circleManager.deleteMoment(moment) { result, message ->
            dismissProgress()
            val msg = if (result) "删除成功" else message ?: "删除失败"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 以共享元素打开动态的图片/视频查看页
     */
    private fun sharingElement(view: View, moment: CircleMomentModel, index: Int) {
        // Passes the moment id, the tapped media index and the "circle_moment" tag that
        // shareElementRequestReturn later checks, with the tapped view as shared element
        // "image_view".
        CircleCheckImageAndVideoActivity.jumpActivity(this, moment.id, index, "circle_moment",
                Pair<View, String>(view, "image_view"))
    }

    /**
     * Linear scan by id that returns the first matching adapter position, or null when the moment
     * is not listed.
     */
    private fun findMomentPosition(moment: CircleMomentModel): Int? {
        (0 until adapter.itemCount)
                .filter { moment.id == adapter.getItem(it).id }
                .forEach { return@findMomentPosition it }
        return null
    }

    /**
     * Events are told apart by action string, with untyped payloads in obj1 to obj3, so each
     * branch casts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                // A payload that is not a moment ends handling without change.
                val moment = event.obj1 as? CircleMomentModel ?: return
                val index = findMomentPosition(moment)
                if (index != null) {
                    adapter.set(index, moment)
                }
            }
            "event_moment_deleted" -> {
                val moment = event.obj1 as? CircleMomentModel ?: return
                val index = findMomentPosition(moment)
                if (index != null) {
                    adapter.remove(index)
                }
            }
            "share_element_request_return" -> {
                // For a return request, obj2 carries the media index and obj3 the moment id.
                val momentType = event.obj1 as String?
                if (momentType != null) {
                    val type = event.obj2 as Int
                    val id = event.obj3 as String
                    shareElementRequestReturn(momentType, type, id)
                }
            }
        }
    }

    /**
     * Finds the on-screen view of the media being returned to and posts its window position and
     * size, so the viewer can animate back to it.
     */
    private fun shareElementRequestReturn(momentType: String, type: Int, imageInfo: String) {
        /**
         * 返回共享的元素位置
         */
        if (TextUtils.equals(momentType, "circle_moment")) {

            val sharedElementModel = SharedElementModel()
            var view: View? = null
            var viewHolder: RecyclerView.ViewHolder? = null
            val manager = list.layoutManager as LinearLayoutManager
            // Only visible rows are searched, so a moment scrolled off screen yields no view.
            val startPosition = manager.findFirstVisibleItemPosition()
            val endPosition = manager.findLastVisibleItemPosition()
            (startPosition..endPosition).forEach { i ->
                val model = adapter.getItem(i)
                if (model.id == imageInfo) {
                    viewHolder = list.findViewHolderForAdapterPosition(i)
                }
            }
            val location = IntArray(2)

            if (viewHolder != null && viewHolder is MomentAdapter.ViewHolder) {
                val holder = viewHolder as MomentAdapter.ViewHolder
                // When the row shows a video, index 0 is the video and index n is image child n-1,
                // so index 2 maps to child 1; without a video, index n is image child n.
                view = if (type == 0) {

                    if (holder.momentVideo.visibility == View.VISIBLE) {
                        holder.momentVideo
                    } else {
                        holder.momentImages.getChildAt(type)
                    }
                } else if (holder.momentVideo.visibility == View.VISIBLE) {
                    holder.momentImages.getChildAt(type - 1)
                } else {
                    holder.momentImages.getChildAt(type)
                }
            }
            if (view != null) {
                view.getLocationInWindow(location)
                sharedElementModel.fromLeft = location[0]
                sharedElementModel.fromTop = location[1]
                sharedElementModel.fromWidth = view.width
                sharedElementModel.fromHeight = view.height
                sharedElementModel.key = "image_view"
            }
            // The model goes with the event only when its key is set, which happens only once a
            // view was found; otherwise the reply carries just the moment type.
            if (TextUtils.isEmpty(sharedElementModel.key)) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", momentType))
            } else {
                EventBus.getDefault().post(Event("share_element_notice_return_position", momentType, sharedElementModel))
            }
        }
    }

    companion object {
        private const val EXTRA_ACCOUNT_ID = "extra_account_id"

        /**
         * Entry point that supplies the account id onCreate needs.
         */
        fun launch(context: Context, accountId: String) {
            val intent = Intent(context, AccountMomentActivity::class.java)
            intent.putExtra(EXTRA_ACCOUNT_ID, accountId)
            context.startActivity(intent)
        }
    }
}

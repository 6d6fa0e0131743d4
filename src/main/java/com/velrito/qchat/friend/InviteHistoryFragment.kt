/*
 * Shows a list of invite records for one invite kind, reading from circleManager when the kind is
 * CIRCLE and from friendManager for any other value. When the view is created, it fills the
 * adapter from the local database and then asks the service for records around the first item.
 * Pull-to-refresh repeats that request. Scrolling to the bottom requests records past the last
 * item, falling back to the database on failure. Replies go from the adapter's callback to the
 * matching manager and redraw that row on success, and each load result toggles the empty-state
 * text.
 */
package com.velrito.qchat.friend

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.requireView
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager

class InviteHistoryFragment : Fragment() {
    /**
     * Set once in onCreate from the arguments; only CIRCLE selects circleManager, so FRIEND,
     * UNKNOWN or any other value all use friendManager.
     */
    private var kind: Int = InviteKind.UNKNOWN
    private lateinit var adapter: InviteHistoryAdapter
    /**
     * Keeps loadWhenMore from starting overlapping requests; it is set before the service call and
     * cleared first thing in handleMore, even when the view is already gone.
     */
    private var isLoadingMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment was not created through newInstance or otherwise given
        // arguments.
        val arguments = arguments!!
        kind = arguments.getInt(ARGUMENT_INVITE_TYPE, InviteKind.UNKNOWN)
        // The adapter is built in onCreate rather than with the view, so its items outlive a
        // recreated view; loadWhenEnter seeds from cache only while it is empty.
        adapter = InviteHistoryAdapter { invite, accept -> replyInvite(invite, accept) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invite_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        // A zero change duration makes the notifyItemChanged in handleReply redraw the row in
        // place without a fade.
        requireView().findViewById<RecyclerView>(R.id.list).itemAnimator!!.changeDuration = 0
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.list).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Fires only when scrolling stops at the bottom of a list that can also scroll up,
                // so a list that fits on one screen never loads more.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        !requireView().findViewById<RecyclerView>(R.id.list).canScrollVertically(1) &&
                        requireView().findViewById<RecyclerView>(R.id.list).canScrollVertically(-1)) {
                    loadWhenMore()
                }
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadWhenRefresh() }

        // Runs after the adapter and listeners are attached, since it reads adapter items and
        // starts the refresh spinner.
        loadWhenEnter()
    }

    companion object {
        private const val ARGUMENT_INVITE_TYPE = "invite_kind"

        fun newInstance(inviteKind: Int): InviteHistoryFragment {
            return InviteHistoryFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARGUMENT_INVITE_TYPE, inviteKind)
                }
            }
        }
    }

    private fun replyInvite(invite: InviteRecordModel, accept: Boolean) {
        (activity as? BaseActivity)?.showProgress("请稍后...")
        if (kind == InviteKind.CIRCLE) {
            // Each callback dismisses the progress shown above only after handleReply, whether the
            // reply succeeded or failed.
            circleManager.replyInvite(invite, accept) { isSuccess, error ->
                handleReply(isSuccess, invite, error)
                (activity as? BaseActivity)?.dismissProgress()
            }
        } else {
            friendManager.replyInvite(invite, accept) { isSuccess, error ->
                handleReply(isSuccess, invite, error)
                (activity as? BaseActivity)?.dismissProgress()
            }
        }
    }

    private fun loadWhenEnter() {
        val cache = if (kind == InviteKind.CIRCLE) {
            circleManager.getInviteRecordsFromDatabase(0, true, 20)
        } else {
            friendManager.getInviteRecordsFromDatabase(0, true, 20)
        }
        // Cached records are added only to an empty adapter, so a kept fragment whose view is
        // recreated does not duplicate its rows.
        if (adapter.itemCount == 0) adapter.addAll(cache)
        ensureEmpty()
        loadWhenRefresh()
    }

    private fun loadWhenRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // Item 0's time is the refresh cursor; with an empty list 0 is sent, and handleRefresh
        // compares the last returned record against that 0.
        val earliestCreatedTime = if (adapter.itemCount > 0) adapter.getItem(0).createdTime else 0L
        if (kind == InviteKind.CIRCLE) {
            circleManager.getInviteRecordsFromService(earliestCreatedTime, true, 20) {
                isSuccess, records -> handleRefresh(earliestCreatedTime, isSuccess, records)
            }
        } else {
            friendManager.getInviteRecordsFromService(earliestCreatedTime, true, 20) {
                isSuccess, records -> handleRefresh(earliestCreatedTime, isSuccess, records)
            }
        }
    }

    private fun loadWhenMore() {
        if (isLoadingMore) return
        isLoadingMore = true
        // The last item's time is the paging cursor, sent with false where refresh sends true.
        val latestCreatedTime = if (adapter.itemCount > 0) adapter.getItem(adapter.itemCount - 1).createdTime else 0L
        if (kind == InviteKind.CIRCLE) {
            circleManager.getInviteRecordsFromService(latestCreatedTime, false, 20) {
                isSuccess, records -> handleMore(latestCreatedTime, isSuccess, records)
            }
        } else {
            friendManager.getInviteRecordsFromService(latestCreatedTime, false, 20) {
                isSuccess, records -> handleMore(latestCreatedTime, isSuccess, records)
            }
        }
    }

    private fun handleReply(isSuccess: Boolean, invite: InviteRecordModel, error: String?) {
        if (isSuccess) {
            // The row is redrawn from the same object the adapter passed back; no new record is
            // fetched.
            val position = adapter.items.indexOf(invite)
            adapter.notifyItemChanged(position)
        } else {
            context?.let { Toast.makeText(it, error ?: "操作失败", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun handleRefresh(earliestCreatedTime: Long, isSuccess: Boolean, records: List<InviteRecordModel>?) {
        // Service callbacks can arrive after the view is destroyed, and requireView below would
        // then throw.
        if (view == null) return
        if (isSuccess) {
            if (!records.isNullOrEmpty()) {
                val record = records.toMutableList()
                val lastCreatedTime = record.last().createdTime
                // Last record matches the first one shown: prepend the rest, otherwise replace the list
                if (lastCreatedTime == earliestCreatedTime) {
                    // For example, with cursor 500 and records timed 900, 700, 500, the duplicate
                    // 500 is dropped and 900, 700 go in at the top; records timed 900, 800, 750
                    // replace the whole list instead.
                    record.removeAt(record.size - 1)
                    adapter.addAll(0, record)
                } else {
                    adapter.reset(record)
                }
                // Scrolls to the top so that prepended or replaced records are in view.
                requireView().findViewById<RecyclerView>(R.id.list).scrollToPosition(0)
            }
        } else {
            context?.let { Toast.makeText(it, "刷新失败", Toast.LENGTH_SHORT).show() }
        }
        ensureEmpty()

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
    }

    private fun handleMore(latestCreatedTime: Long, isSuccess: Boolean, records: List<InviteRecordModel>?) {
        isLoadingMore = false
        if (view == null) return
        var newRecords = records
        if (!isSuccess) {
            // On service failure the same cursor is tried against the local database, so stored
            // records can still page in.
            newRecords = if (kind == InviteKind.CIRCLE) {
                circleManager.getInviteRecordsFromDatabase(latestCreatedTime, false, 20)
            } else {
                friendManager.getInviteRecordsFromDatabase(latestCreatedTime, false, 20)
            }
        }
        if (!newRecords.isNullOrEmpty()) {
            adapter.addAll(newRecords)
        } else {
            // This toast appears both when the service returns nothing and when the database
            // fallback returns nothing.
            context?.let { Toast.makeText(it, "没有更多了", Toast.LENGTH_SHORT).show() }
        }
        ensureEmpty()
    }

    private fun ensureEmpty() {
        // Called after every load, including a failed refresh, so the empty text always follows
        // the adapter's current count.
        requireView().findViewById<TextView>(R.id.empty).visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}

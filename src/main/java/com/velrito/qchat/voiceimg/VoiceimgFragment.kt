/*
 * Shows a feed of voice-image posts in one of three layouts: a one-column list, a two-column
 * staggered grid or a three-column grid, each with its own adapter. Every data change goes through
 * the *AllAdapter helpers, so all three adapters hold the same models in the same order. Items
 * come from voiceimgManager in three ways: a database read on first entry, then a network refresh
 * that prepends newer items, and paging when a scroll stops at the bottom. In the one-column
 * layout only, scroll callbacks start the first fully visible video or audio item and stop it once
 * it scrolls away, with currentPlayingIndex shared by the start, stop and pause paths. EventBus
 * events, received between onViewCreated and onDestroyView, keep the list in step with account
 * switches and with posts added, changed or deleted elsewhere.
 */
package com.velrito.qchat.voiceimg

import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.GlideApp
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.ui.activity.GlobalSearchActivity
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareVoiceImgDialog
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgCommentActivity
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgAdapter
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgGalleryAdapter
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgGlobalAdapter
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgContentView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VoiceimgFragment : Fragment() {

    companion object {
        const val TAG = "VoiceimgFragment"
        fun newInstance(): VoiceimgFragment {
            val fragment = VoiceimgFragment()
            return fragment
        }
    }

    /**
     * Created in onViewCreated and reused each time the one-column style is chosen; the play
     * checks cast it to LinearLayoutManager, which holds because they return early unless the list
     * shows adapter.
     */
    private lateinit var layoutManager: RecyclerView.LayoutManager
    /**
     * One-column adapter; refresh anchors, paging anchors and event lookups all read its items,
     * relying on the other two adapters receiving identical edits.
     */
    private var adapter: BaseAdapter<VoiceimgModel, RecyclerView.ViewHolder>
    private val adapterGlobal = VoiceimgGlobalAdapter()
    private val adapterGallery = VoiceimgGalleryAdapter()
    /**
     * Adapter position whose media was last started, or -1 for none; the start scans skip an item
     * already at this index, and the stop paths reset it to -1.
     */
    private var currentPlayingIndex: Int = -1
    /**
     * Style now shown (1, 2 or 3), or 0 before any is applied; setDisplayStyle compares against it
     * so clicking the active style does nothing.
     */
    private var rows: Int = 0
    private var isAutoPlayVideo = false
    private var isAutoPlayAudio = false
    /**
     * True while a page request is in flight, so further idle-at-bottom scroll events don't send a
     * second request for the same page.
     */
    private var isLoadingMore = false
    /**
     * Set only when onPause actually stopped a media view, so onResume restarts playback just in
     * that case.
     */
    private var isStoppedOnPause = false

    /**
     * The adapter gets callbacks for like, comment, reply to a comment, share and opening a
     * sender's profile; the cast gives it the BaseAdapter type the shared helpers work with.
     */
    init {
        adapter = VoiceimgAdapter(
                {
                    likeVoiceimg(it)
                },
                {
                    showCommentDialog(it)
                },
                { voiceimg, comment ->
                    showCommentDialog(voiceimg, comment)
                },
                {
                    shareVoiceimg(it)
                },
                { phone ->
                    showFriendDetail(phone)
                }
        ) as BaseAdapter<VoiceimgModel, RecyclerView.ViewHolder>
    }

    override fun onResume() {
        super.onResume()
        // Both settings are reread on each resume, so a change made elsewhere applies to the next
        // play check.
        isAutoPlayVideo = configManager.autoPlayVideoForVoiceImg
        isAutoPlayAudio = configManager.autoPlayAudioForVoiceImg
        // Only playback that onPause stopped is started again.
        if (isStoppedOnPause) {
            isStoppedOnPause = false
            checkAutoPlayVideo()
            checkAutoPlayAudio()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_voiceimg, container, false)
    }

    /**
     * The adapters belong to the fragment and outlive its view, so a recreated view with items
     * already present only refreshes, while an empty adapter first loads from the database.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered with each view and unregistered in onDestroyView.
        EventBus.getDefault().register(this)
        view.findViewById<ImageView>(R.id.voiceimg_search).setOnClickListener {
            GlobalSearchActivity.launch(activity!!, 2)
        }
        view.findViewById<ImageView>(R.id.onerow)
                .setOnClickListener {
                    setDisplayStyle(1)
                }
        view.findViewById<ImageView>(R.id.tworow)
                .setOnClickListener {
                    setDisplayStyle(2)
                }
        view.findViewById<ImageView>(R.id.threerow)
                .setOnClickListener {
                    setDisplayStyle(3)
                }

        layoutManager = LinearLayoutManager(context)
        // Zero change duration lets items replaced through setAllAdapter redraw without a change
        // animation.
        view.findViewById<RecyclerView>(R.id.list).itemAnimator!!.changeDuration = 0

        view.findViewById<RecyclerView>(R.id.list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Acts only once the list has items. When scrolling stops and the list can't move
            // further down, more items are paged in; idle also resumes Glide and runs both play
            // checks. Dragging pauses Glide requests, and any other state resumes them.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (adapter.items.isNotEmpty()) {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {  // 当为滑动完成时，判断是否还能向下滑动，
                            if (view.findViewById<RecyclerView>(R.id.list).canScrollVertically(1).not()) {
                                loadWhenMore()
                            }
                            GlideApp.with(activity!!).resumeRequests()
                            checkAutoPlayVideo()
                            checkAutoPlayAudio()
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> GlideApp.with(activity!!).pauseRequests()
                        else -> GlideApp.with(activity!!).resumeRequests()
                    }
                }
            }

            // Runs on every scroll step, so a playing item stops as soon as it leaves view rather
            // than only when scrolling ends.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                checkStopVideo()
                checkStopAudio()
            }
        })
        // Reset so that setDisplayStyle(1) sees a change and attaches the linear manager and
        // adapter to this new view.
        rows = 0
        setDisplayStyle(1)
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                .setOnRefreshListener {
                    loadWhenRefresh()
                }
        if (adapter.itemCount == 0) loadWhenEnter() else loadWhenRefresh()
    }

    /**
     * Grid of three columns with 12dp side padding, bound to the gallery adapter; rows is set
     * before the manager and adapter are swapped.
     */
    private fun displayVoiceimgGallery() {
        rows = 3
        view!!.findViewById<RecyclerView>(R.id.list).setPadding(DeviceUtils.dp2Px(context!!, 12f), 0, DeviceUtils.dp2Px(context!!, 12f), 0)
        view!!.findViewById<RecyclerView>(R.id.list).layoutManager =
                GridLayoutManager(context, 3)
        view!!.findViewById<RecyclerView>(R.id.list).adapter = adapterGallery
    }

    private fun displayVociceimgGlobal() {
        rows = 2
        view!!.findViewById<RecyclerView>(R.id.list).setPadding(0, 0, 0, 0)
        view!!.findViewById<RecyclerView>(R.id.list).layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        view!!.findViewById<RecyclerView>(R.id.list).adapter = adapterGlobal
    }

    private fun displayVoiceimgNormal() {
        rows = 1
        view!!.findViewById<RecyclerView>(R.id.list).setPadding(0, 0, 0, 0)
        view!!.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.list).adapter = adapter
    }

    /**
     * The parameter shadows the field, hence this.rows for the current style. A style is applied
     * only when it differs from the current one: the three toolbar icons are swapped so only the
     * chosen one shows its selected drawable, then a display method sets rows, manager and
     * adapter. For example, with rows at 1, a click on tworow gives the staggered two-column grid
     * with adapterGlobal; values outside 1..3 do nothing.
     */
    private fun setDisplayStyle(rows: Int) {
        when (rows) {
            1 -> {
                if (this.rows != 1) {
                    view!!.findViewById<ImageView>(R.id.onerow)
                            .setImageResource(R.drawable.svg_voiceimg_onerow_selected)
                    view!!.findViewById<ImageView>(R.id.tworow)
                            .setImageResource(R.drawable.svg_voiceimg_tworow_normal)
                    view!!.findViewById<ImageView>(R.id.threerow)
                            .setImageResource(R.drawable.svg_voiceimg_threerow_normal)
                    displayVoiceimgNormal()
                }
            }
            2 -> {
                if (this.rows != 2) {
                    view!!.findViewById<ImageView>(R.id.onerow)
                            .setImageResource(R.drawable.svg_voiceimg_onerow_normal)
                    view!!.findViewById<ImageView>(R.id.tworow)
                            .setImageResource(R.drawable.svg_voiceimg_tworow_selected)
                    view!!.findViewById<ImageView>(R.id.threerow)
                            .setImageResource(R.drawable.svg_voiceimg_threerow_normal)
                    displayVociceimgGlobal()
                }
            }
            3 -> {
                if (this.rows != 3) {
                    view!!.findViewById<ImageView>(R.id.onerow)
                            .setImageResource(R.drawable.svg_voiceimg_onerow_normal)
                    view!!.findViewById<ImageView>(R.id.tworow)
                            .setImageResource(R.drawable.svg_voiceimg_tworow_normal)
                    view!!.findViewById<ImageView>(R.id.threerow)
                            .setImageResource(R.drawable.svg_voiceimg_threerow_selected)
                    displayVoiceimgGallery()
                }
            }
        }
    }

    /**
     * Every edit is applied to all three adapters in the same order, so a position names the same
     * model in each layout; an edit made to one adapter alone would put the layouts out of step.
     */
    private fun addToAllAdapter(data: VoiceimgModel) {
        adapter.add(data)
        adapterGlobal.add(data)
        adapterGallery.add(data)
    }

    private fun addToAllAdapter(pos: Int, data: VoiceimgModel) {
        adapter.add(pos, data)
        adapterGlobal.add(pos, data)
        adapterGallery.add(pos, data)
    }

    private fun addAllToAllAdapter(data: List<VoiceimgModel>) {
        adapter.addAll(data)
        adapterGlobal.addAll(data)
        adapterGallery.addAll(data)
    }

    private fun addAllToAllAdapter(pos: Int, data: List<VoiceimgModel>) {
        adapter.addAll(pos, data)
        adapterGlobal.addAll(pos, data)
        adapterGallery.addAll(pos, data)
    }

    private fun resetAllAdapter(data: List<VoiceimgModel>) {
        adapter.reset(data)
        adapterGlobal.reset(data)
        adapterGallery.reset(data)
    }

    private fun removeAllAdapter(data: VoiceimgModel) {
        adapter.remove(data)
        adapterGlobal.remove(data)
        adapterGallery.remove(data)
    }

    private fun removeAllAdapter(pos: Int) {
        adapter.remove(pos)
        adapterGlobal.remove(pos)
        adapterGallery.remove(pos)
    }

    /**
     * All three adapters are updated, so they hold the same model for that position.
     */
    private fun setAllAdapter(pos: Int, data: VoiceimgModel) {
        adapter.set(pos, data)
        adapterGlobal.set(pos, data)
        adapterGallery.set(pos, data)
    }

    private fun clearAllAdapter() {
        adapter.clear()
        adapterGlobal.clear()
        adapterGallery.clear()
    }

    /**
     * The stop checks run first, then stopCurrentPlaying stops whatever is still recorded and
     * notes it for onResume.
     */
    override fun onPause() {
        checkStopAudio()
        checkStopVideo()
        stopCurrentPlaying()
        super.onPause()
    }

    /**
     * Returns at once when nothing is recorded; isStoppedOnPause is set only if a media view is
     * found at the index, while the index is cleared either way.
     */
    private fun stopCurrentPlaying() {
        if (currentPlayingIndex < 0) return
        val v = layoutManager.findViewByPosition(currentPlayingIndex)
                ?.findViewById<VoiceimgContentView>(R.id.voiceimg_media)
        if (v != null) {
            isStoppedOnPause = true
            if (v.isVideo()) v.stopVideo() else if (v.isAudio()) v.stopAudio()
        }
        currentPlayingIndex = -1
    }

    /**
     * Releases the shared audio player and ends event delivery, since the event handlers reach the
     * now-destroyed view through view!!.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        AudioPlayer.INSTANCE.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Starts playback only in the one-column style with video autoplay on. It walks the visible
     * positions from top to bottom: rows without a media view are skipped, the first media view
     * that isn't a video ends the scan, and reaching the recorded item changes nothing. Otherwise
     * the first fully shown video starts and its position is recorded. For example, with 3..5
     * visible, 3 showing 150 of 300px and 4 fully shown, item 4 starts and currentPlayingIndex
     * becomes 4.
     */
    private fun checkAutoPlayVideo() {
        if (view!!.findViewById<RecyclerView>(R.id.list).adapter != adapter || !isAutoPlayVideo) return
        var firstVisiblePos = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisiblePos = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // -1 means the manager has no laid-out items, such as an empty list.
        if (firstVisiblePos == -1 || lastVisiblePos == -1) return
        if (firstVisiblePos > lastVisiblePos) return
        while (firstVisiblePos <= lastVisiblePos) {
            val v = layoutManager.findViewByPosition(firstVisiblePos)
                    ?.findViewById<VoiceimgContentView>(R.id.voiceimg_media)
            if (v != null) {
                if (!v.isVideo()) return
                val rect = Rect()
                v.getLocalVisibleRect(rect)
                if (currentPlayingIndex == firstVisiblePos) {
                    break
                }
                // getLocalVisibleRect gives the on-screen part of the view in its own coordinates,
                // so a height equal to the view's height within 0..height means nothing is
                // clipped.
                if (rect.height() == v.height && rect.top >= 0 && rect.bottom <= v.height) {
                    v.startVideo()
                    currentPlayingIndex = firstVisiblePos
                    break
                }
            }
            firstVisiblePos++
        }
    }

    /**
     * Same scan as checkAutoPlayVideo, but for audio items and under the audio setting; both write
     * the single currentPlayingIndex.
     */
    private fun checkAutoPlayAudio() {
        if (view!!.findViewById<RecyclerView>(R.id.list).adapter != adapter || !isAutoPlayAudio) return
        var firstVisiblePos = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val lastVisiblePos = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        if (firstVisiblePos == -1 || lastVisiblePos == -1) return
        if (firstVisiblePos > lastVisiblePos) return
        while (firstVisiblePos <= lastVisiblePos) {
            val v = layoutManager.findViewByPosition(firstVisiblePos)
                    ?.findViewById<VoiceimgContentView>(R.id.voiceimg_media)
            if (v != null) {
                if (!v.isAudio()) return
                val rect = Rect()
                v.getLocalVisibleRect(rect)
                if (currentPlayingIndex == firstVisiblePos) {
                    break
                }
                if (rect.height() == v.height && rect.top >= 0 && rect.bottom <= v.height) {
                    v.startAudio()
                    currentPlayingIndex = firstVisiblePos
                    break
                }
            }
            firstVisiblePos++
        }
    }

    /**
     * Stops the recorded video once its visible height drops under a quarter of its full height,
     * for example 99px of a 400px view where the limit is 100, or when the rect falls outside the
     * view's bounds. With no view laid out at the index, including -1, only the index is cleared.
     * A media view that isn't a video is left for checkStopAudio.
     */
    private fun checkStopVideo() {
        if (view!!.findViewById<RecyclerView>(R.id.list).adapter != adapter || !isAutoPlayVideo) return
        val v = layoutManager.findViewByPosition(currentPlayingIndex)
        if (v != null) {
            val v2 = v.findViewById<VoiceimgContentView>(R.id.voiceimg_media)
            if (v2 != null) {
                if (!v2.isVideo()) return
                val rect = Rect()
                v2.getLocalVisibleRect(rect)
                if (rect.height() < v2.height / 4) {
                    v2.stopVideo()
                    currentPlayingIndex = -1
                } else if (rect.top < 0 || rect.bottom > v2.height) {
                    v2.stopVideo()
                    currentPlayingIndex = -1
                }
            }
        } else {
            currentPlayingIndex = -1
        }
    }

    /**
     * Audio counterpart of checkStopVideo, using the same quarter-height rule and the same reset
     * of the index.
     */
    private fun checkStopAudio() {
        if (view!!.findViewById<RecyclerView>(R.id.list).adapter != adapter || !isAutoPlayAudio) return
        val v = layoutManager.findViewByPosition(currentPlayingIndex)
        if (v != null) {
            val v2 = v.findViewById<VoiceimgContentView>(R.id.voiceimg_media)
            if (v2 != null) {
                if (!v2.isAudio()) return
                val rect = Rect()
                v2.getLocalVisibleRect(rect)
                if (rect.height() < v2.height / 4) {
                    v2.stopAudio()
                    currentPlayingIndex = -1
                } else if (rect.top < 0 || rect.bottom > v2.height) {
                    v2.stopAudio()
                    currentPlayingIndex = -1
                }
            }
        } else {
            currentPlayingIndex = -1
        }
    }

    /**
     * Shows the cached page from the database at once. When the cache is empty, a single item with
     * the fixed placeholder id is shown instead, which the added-event handler later checks for. A
     * network refresh follows in both cases.
     */
    private fun loadWhenEnter() {
        val list = voiceimgManager.getVoiceimgsFromDatabase(0L, true, 20)
        if (list.isEmpty()) {
            // 数据库为空时放一个占位项
            addToAllAdapter(VoiceimgModel().also { it.id = "我是空数据" })
        } else {
            addAllToAllAdapter(list)
        }
        loadWhenRefresh()
    }

    /**
     * The top item's createdTime is the anchor, or 0 on an empty list. A returned list whose last
     * item has that same time is taken as overlapping: that item is dropped and the rest go in
     * front. Otherwise the whole list replaces all three adapters. For example, with the top at
     * 1000 and a reply of 1300, 1200, 1000, only 1300 and 1200 are prepended; a reply ending at
     * 900 resets the list.
     */
    private fun loadWhenRefresh() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                .isRefreshing = true
        val time = if (this.adapter.itemCount > 0) this.adapter.getItem(0).createdTime else 0L
        // The callback uses view? and context? because it can arrive after the view is destroyed;
        // an empty reply leaves the list untouched.
        voiceimgManager.getVoiceimgs(time, true, 20) { isSuccess, list ->
            if (isSuccess) {
                if (list != null && list.isNotEmpty()) {
                    val newList = ArrayList(list)
                    if (newList.last().createdTime == time) {
                        newList.removeAt(newList.size - 1)
                        this.addAllToAllAdapter(0, newList)
                    } else {
                        this.resetAllAdapter(newList)
                    }
                    view?.findViewById<RecyclerView>(R.id.list)?.scrollToPosition(0)
                }
            } else {
                context?.let { context -> Toast.makeText(context, "刷新失败", Toast.LENGTH_SHORT).show() }
            }
            view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    ?.isRefreshing = false
        }
    }

    /**
     * Pages from the bottom item's createdTime. A network failure falls back to the database for
     * the same page, and a null or empty result shows a toast instead.
     */
    private fun loadWhenMore() {
        if (isLoadingMore) return
        isLoadingMore = true
        val time = if (this.adapter.itemCount > 0) this.adapter.getItem(this.adapter.itemCount - 1).createdTime else 0L
        voiceimgManager.getVoiceimgs(time, false, 20) { isSuccess, list ->
            isLoadingMore = false
            val data = if (isSuccess) {
                list
            } else {
                voiceimgManager.getVoiceimgsFromDatabase(time, false, 20)
            }
            if (data != null && data.isNotEmpty()) {
                this.addAllToAllAdapter(data)
            } else {
                context?.let { context -> Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Refuses locally when the current account's phone is already in likes; with no account, the
     * fixed fallback string is checked instead.
     */
    private fun likeVoiceimg(voiceimg: VoiceimgModel) {
        val phone = accountManager.currentAccount?.phone ?: "error"

        if (voiceimg.likes != null && voiceimg.likes?.contains(phone)!!) {
            // A detached fragment returns here without showing anything.
            Toast.makeText(context ?: return, "已经赞过了", Toast.LENGTH_SHORT).show()
            return
        }
        context?.let {
            (activity as? BaseActivity)?.showProgress("正在处理...")
            // This path doesn't edit the adapters itself; a refreshed model reaches the list only
            // through the info-changed event handled in onEventBus.
            voiceimgManager.likeVoiceimg(voiceimg) { isSuccess, errMsg ->
                if (isSuccess) {
                    voiceimgManager.getVoiceimg(voiceimg.id) { _, _ -> }
                    Toast.makeText(it, "点赞成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(it, errMsg ?: "点赞失败", Toast.LENGTH_SHORT).show()
                }
                (activity as? BaseActivity)?.dismissProgress()
            }
        }
    }

    /**
     * When replying to a comment, the hint shows its sender's display name; the dialog's listener
     * sends the text and then closes the dialog.
     */
    private fun showCommentDialog(voiceimg: VoiceimgModel, origin: VICommentModel? = null) {
        val dialog = EditCommentDialog()
        if (origin != null) {
            val friendName = friendManager.getFriend(origin.sender).displayName
            dialog.hintStr = "回复 $friendName:"
        }
        dialog.setListener {
            commentVoiceimg(voiceimg, it, origin)
            dialog.close()
        }
        dialog.show(fragmentManager, "CommentVoiceimg")
    }

    /**
     * The final argument is true when the current account sent the post; the dialog's delete
     * callback runs deleteVoiceimg with that dialog.
     */
    private fun shareVoiceimg(voiceimg: VoiceimgModel) {
        ShareVoiceImgDialog.newInstance(voiceimg.id, object : ShareVoiceImgDialog.OnListener {
            override fun onListener(code: Int, codeStr: String?) {

            }

            override fun delete(dialog: ShareVoiceImgDialog) {
                deleteVoiceimg(voiceimg, dialog)
            }

        }, voiceimg.sender == (accountManager.currentAccount?.phone ?: "error"))
                .show(fragmentManager, "ShareVoiceimg")
    }

    /**
     * On success the post is fetched again with an empty callback and its comment screen opens;
     * progress is dismissed in both outcomes.
     */
    private fun commentVoiceimg(voiceimg: VoiceimgModel, comment: String, origin: VICommentModel? = null) {
        context?.let {
            (activity as? BaseActivity)?.showProgress("正在处理...")
            voiceimgManager.sendVoiceimgComment(comment, voiceimg.id, origin) { isSuccess, errMsg ->
                if (isSuccess) {
                    voiceimgManager.getVoiceimg(voiceimg.id) { _, _ -> }
                    context?.let { ctx ->
                        VoiceimgCommentActivity.launch(ctx, voiceimg.id)
                    }
                    Toast.makeText(it, "评论成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(it, errMsg ?: "评论失败", Toast.LENGTH_SHORT).show()
                }
                (activity as? BaseActivity)?.dismissProgress()
            }
        }
    }

    /**
     * A successful delete removes the model from all three adapters directly; the dialog is
     * dismissed whatever the result.
     */
    private fun deleteVoiceimg(voiceimg: VoiceimgModel, dialog: ShareVoiceImgDialog) {
        context?.let {
            (activity as? BaseActivity)?.showProgress("正在处理...")
            voiceimgManager.deleteVoiceimg(voiceimg) { isSuccess, errMsg ->
                if (isSuccess) {
                    this.removeAllAdapter(voiceimg)
                } else {
                    context?.let { ctx ->
                        Toast.makeText(ctx, errMsg
                                ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
                dialog.dismiss()
                (activity as? BaseActivity)?.dismissProgress()
            }
        }
    }

    private fun showFriendDetail(phone: String) {
        val friend = friendManager.getFriend(phone)
        friend.launch(activity!!)
    }

    /**
     * Delivered on the main thread, so the adapter edits in each branch run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {

        when (event.action) {
            "event_current_account_did_changed" -> {
                // Drops every item and reloads as on first entry.
                this.clearAllAdapter()
                this.loadWhenEnter()
            }
            "event_voiceimg_info_changed" -> {
                // The model is used only if obj1 is a VoiceimgModel. The first position in adapter
                // with the same id is replaced in all three adapters; ids not in the list are
                // ignored.
                val voiceimg = event.obj1 as? VoiceimgModel ?: return
                var index: Int? = null
                for (i in 0 until adapter.getItemCount()) {
                    if (voiceimg.id == adapter.getItem(i).id) {
                        index = i
                        break
                    }
                }
                if (index != null) {
                    setAllAdapter(index, voiceimg)
                }
            }
            "event_voiceimg_added" -> {
                val voiceimg = event.obj1 as? VoiceimgModel ?: return
                // The placeholder is checked only when the list is not empty.
                if (adapter.itemCount > 0 && adapter.getItem(0).id == "我是空数据") {
                    this.clearAllAdapter()
                }
                addToAllAdapter(0, voiceimg)
                view!!.findViewById<RecyclerView>(R.id.list).smoothScrollToPosition(0)
            }
            "event_voiceimg_deleted" -> {
                // obj1 carries the deleted post's id as a String. The match is found in adapter
                // and removed by index from all three, which works because they share one order.
                val id = event.obj1 as String
                var index: Int? = null
                for (i in 0 until adapter.getItemCount()) {
                    if (id == adapter.getItem(i).id) {
                        index = i
                        break
                    }
                }
                if (index != null) {
                    removeAllAdapter(index)
                }
            }
        }
    }

}

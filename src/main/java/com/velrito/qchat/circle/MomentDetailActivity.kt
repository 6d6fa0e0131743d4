/*
 * Shows one circle moment followed by its comments in a single list, where adapter position 0
 * holds the moment and later positions hold comments. The moment comes from circleManager's cache
 * when present; otherwise, and on pull-to-refresh, a fetch is started, and the list is rebuilt
 * only when an "event_moment_info_changed" event arrives on the EventBus. Every action callback
 * (share, comment, collect, like, media tap) reads the moment back from position 0, so that item
 * must be a CircleMomentModel before any click. The activity also answers shared-element return
 * requests by posting the tapped view's window bounds.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareCircleMomentDialog

import kotlinx.android.synthetic.main.activity_moment_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentDetailActivity : BaseActivity() {

    private lateinit var adapter: MomentDetailAdapter

    /**
     * Filled from the launch intent in onCreate, so the activity must be started with the
     * EXTRA_MOMENT_ID extra present, as launch() does.
     */
    private lateinit var momentId: String

    companion object {
        private const val EXTRA_MOMENT_ID = "extra_moment_id"

        /**
         * Stores the id under EXTRA_MOMENT_ID, the same key onCreate reads back.
         */
        fun launch(context: Context, momentId: String) {
            val intent = Intent(context, MomentDetailActivity::class.java)
            intent.putExtra(EXTRA_MOMENT_ID, momentId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_detail)
        momentId = intent.getStringExtra(EXTRA_MOMENT_ID)
        // The callbacks capture no moment; each reads adapter.getItem(0) when clicked, so after a
        // reset they act on the newest moment. Referencing adapter inside its own initializer
        // works because the lambdas only run after the assignment has completed.
        adapter = MomentDetailAdapter(
            { shareMoment(adapter.getItem(0) as CircleMomentModel) },
            { commentMoment(adapter.getItem(0) as CircleMomentModel) },
            { collectMoment(adapter.getItem(0) as CircleMomentModel) },
            { likeMoment(adapter.getItem(0) as CircleMomentModel) },
            { view, i -> sharingElement(view, adapter.getItem(0) as CircleMomentModel, i) },
            { avatarMomentComment(it) },
            { momentCommentLongClick(it) }
        )
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        refresh_layout.setOnRefreshListener { loadMomentDetail(true) }
        list.layoutManager = LinearLayoutManager(this)
        // With no item animator, a reset replaces the rows without change animations.
        list.itemAnimator = null
        list.adapter = adapter

        // Cached path: the moment first, then its comments in reverse of their stored order, the
        // same layout onEventBus builds.
        val moment = circleManager.getMoment(momentId)
        if (moment != null) {
            adapter.add(moment)
            moment.comments?.apply {
                adapter.addAll(reversed())
            }
        } else {
            // With no cached copy the list stays empty until a change event supplies the moment.
            loadMomentDetail()
        }
        // Registration comes after the initial fill, so events posted before this point are not
        // received here; onDestroy undoes it.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The callback's result is ignored and only clears the refresh spinner; the adapter is never
     * touched here, because list contents change only in onEventBus.
     */
    private fun loadMomentDetail(refresh : Boolean = false) {
        if (refresh) {
            refresh_layout.isRefreshing = true
        }
        circleManager.getMoment(momentId) { _, _ ->
            if (refresh) {
                refresh_layout.isRefreshing = false
            }
        }
    }

    /**
     * The dialog's second argument is 2 for a manager when the moment has a positive topTime, 1
     * for a manager otherwise, and 0 for anyone else. For example, a manager viewing a moment with
     * topTime 0 gets 1. An unknown circle always gets 0 and no delete option.
     */
    private fun shareMoment(moment: CircleMomentModel) {
        val currentAccount = accountManager.currentAccount
        // With no signed-in account the placeholder phone matches no sender, collector or liker,
        // so ownership and toggle checks behave as for a stranger.
        val phone = currentAccount?.phone ?: "error"
        val circle = circleManager.getCircle(moment.circleId)
        val dialog = if (circle != null) {
            // A circle of type 0 treats every viewer as a manager; the sender may delete even
            // without manager rights.
            val manager = circle.type == 0 || circle.isManager(phone)
            val canDelete = manager || TextUtils.equals(moment.sender, phone)
            ShareCircleMomentDialog.newInstance(moment.id, if (manager) {
                if (moment.topTime > 0) 2 else 1
            } else 0, canDelete)
        } else {
            ShareCircleMomentDialog.newInstance(moment.id, 0, false)
        }
        dialog.setListener(object : ShareCircleMomentDialog.OnListener {
            override fun stick() {
                setMomentTopMoment(moment)
            }

            override fun delete() {
                deleteMoment(moment)
            }

            override fun onListener(code: Int, codeStr: String?) {}
        })
        dialog.onlyShow(this, "shareCircleMomentDialog")
    }

    private fun setMomentTopMoment(moment: CircleMomentModel) {
        // Toggle: topTime <= 0 means not pinned, so a request to pin is sent; e.g. topTime 0 gives
        // isTop true, while any positive value clears the pin.
        val isTop = moment.topTime <= 0
        showProgress("")
        circleManager.setMomentTop(moment, isTop) { resultOk, errorMsg ->
            dismissProgress()
            if (resultOk) {
                if (isTop) {
                    QChatToast.getInstance().show(R.string.set_Moment_top_success)
                } else {
                    QChatToast.getInstance().show(R.string.clear_Moment_top_success)
                }
            } else if (!TextUtils.isEmpty(errorMsg)) {
                QChatToast.getInstance().show(errorMsg)
            }
        }
    }

    private fun avatarMomentComment(momentComment: MomentCommentModel) {
        friendManager.getFriend(momentComment.sender).launch(this)
    }

    /**
     * Asks for confirmation first; deleteComment receives both the comment and the current moment
     * from position 0.
     */
    private fun momentCommentLongClick(momentComment: MomentCommentModel) {
        val dialog = NormalDialog()
        dialog.backgroundColor = R.color.color_transparent_yellow
        dialog.okText = "确定"
        dialog.cancelText = "取消"
        dialog.titleText = "友情提醒"
        dialog.contentText = "确定删除这条评论吗？"
        dialog.okEvent = {
            showProgress("")
            circleManager.deleteComment(momentComment, adapter.getItem(0) as CircleMomentModel) { b: Boolean, s: String? ->
                dismissProgress()
                if (b) {
                    val toast = Toast.makeText(this, "删除成功！", Toast.LENGTH_SHORT)
                    toast.show()
                } else if (s != null) {
                    val toast = Toast.makeText(this, s, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
        dialog.show(supportFragmentManager, "normalDialog")
    }

    private fun commentMoment(moment: CircleMomentModel) {
        val dialog = EditCommentDialog()
        dialog.setListener {
            showProgress()
            // The dialog is closed only on success, so after a failure it stays open and an error
            // toast appears.
            circleManager.sendComment(it, moment) { b, s ->
                dismissProgress()
                if (b) {
                    dialog.close()
                } else {
                    val toast = Toast.makeText(this, s ?: "评论失败", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
        dialog.onlyShow(this, "editCommentDialog")
    }

    private fun collectMoment(moment: CircleMomentModel) {
        showProgress()
        val collects = moment.collects
        val currentAccount = accountManager.currentAccount
        val phone = currentAccount?.phone ?: "error"
        // Toggle on membership: if the phone is already in collects, isCollect is false and an
        // un-collect is requested; the same flag picks which toast wording is shown.
        val isCollect = !collects.contains(phone)
        circleManager.setMomentCollect(moment, isCollect) { outcome : Boolean, content : String? ->
            dismissProgress()
            if (isCollect) {
                val r = if (outcome) "收藏成功" else content ?: "收藏失败"
                val toast = Toast.makeText(this, r, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val r = if (outcome) "取消收藏成功" else content ?: "取消收藏失败"
                val toast = Toast.makeText(this, r, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    private fun likeMoment(moment: CircleMomentModel) {
        showProgress()
        val likes = moment.likes
        val currentAccount = accountManager.currentAccount
        val phone = currentAccount?.phone ?: "error"
        // Same toggle as collectMoment, applied to likes.
        val isLike = !likes.contains(phone)
        circleManager.setMomentLike(moment, isLike) { outcome : Boolean, content : String? ->
            dismissProgress()
            if (isLike) {
                val r = if (outcome) "点赞成功" else content ?: "点赞失败"
                val toast = Toast.makeText(this, r, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val r = if (outcome) "取消点赞成功" else content ?: "取消点赞失败"
                val toast = Toast.makeText(this, r, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    private fun deleteMoment(moment: CircleMomentModel) {
        showProgress()
        circleManager.deleteMoment(moment) { b: Boolean, s: String? ->
            dismissProgress()
            // On success the screen finishes; the toast is shown in both outcomes.
            if (b) {
                finish()
            }
            val r = if (b) "删除成功" else s ?: "删除失败"
            val toast = Toast.makeText(this, r, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    private fun sharingElement(view: View, moment: CircleMomentModel, position: Int) {
        // "circle_moment" is the type that later returns in share_element_request_return and is
        // matched in shareElementRequestReturn; position is the media index reported by the
        // adapter.
        CircleCheckImageAndVideoActivity.jumpActivity(this, moment.id, position, "circle_moment", Pair(view, "image_view"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        val item = event.action
        when (item) {
            "event_moment_info_changed" -> {
                // Any event whose obj1 is not a CircleMomentModel closes the screen; otherwise, for
                // this screen's moment, the whole list is rebuilt as moment plus reversed comments.
                val moment = event.obj1 as? CircleMomentModel
                if (moment != null) {
                    if (moment.id != momentId) return
                    val items = mutableListOf<Any>(moment)
                    moment.comments?.apply {
                        items.addAll(reversed())
                    }
                    adapter.reset(items)
                } else {
                    finish()
                }
            }
            "share_element_request_return" -> {
                // A missing type ends handling quietly; obj2 carries the media index.
                val type = event.obj1 as String? ?: return
                val p = event.obj2 as Int
                shareElementRequestReturn(type, p)
            }
        }
    }

    private fun shareElementRequestReturn(type: String, position: Int) {
        if (TextUtils.equals(type, "circle_moment")) {
            val sharedElement = SharedElementModel()
            // Only the moment row at position 0 is searched; if it is scrolled off screen the
            // holder is null and no bounds are sent.
            val holder = list.findViewHolderForAdapterPosition(0)
            var view: View? = null
            val location = IntArray(2)
            if (holder != null && holder is MomentDetailAdapter.MomentHolder) {
                // a visible video occupies index 0 ahead of the images
                view = if (position == 0 && holder.video.visibility == View.VISIBLE) {
                    holder.video
                } else if (holder.video.visibility == View.VISIBLE) {
                    // Example: with the video visible, position 3 maps to image child 2.
                    holder.images.getChildAt(position - 1)
                } else {
                    holder.images.getChildAt(position)
                }
            }
            if (view != null) {
                view.getLocationInWindow(location)
                sharedElement.fromLeft = location[0]
                sharedElement.fromTop = location[1]
                sharedElement.fromWidth = view.width
                sharedElement.fromHeight = view.height
                sharedElement.key = "image_view"
            }
            // The key is set only when a view was found, so an unset key means the notice is
            // posted without a SharedElementModel.
            if (TextUtils.isEmpty(sharedElement.key)) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", type))
            } else {
                EventBus.getDefault().post(Event("share_element_notice_return_position", type, sharedElement))
            }
        }
    }
}

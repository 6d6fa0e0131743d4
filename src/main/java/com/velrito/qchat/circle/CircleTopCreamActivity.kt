/*
 * Shows the pinned moments of one circle in a pull-to-refresh list and lets the user comment on,
 * like, collect, delete or pin them. The circle id comes from saved state or the launch intent and
 * is resolved through circleManager. The activity finishes itself if either step fails, and only
 * after that are the adapter and list wired up. Row callbacks from the adapter go to private
 * handlers that show progress, call circleManager and report errors by toast. While registered on
 * EventBus, it updates or drops rows when a moment changes and answers shared-element return
 * requests with the on-screen bounds of the matching image or video.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareCircleMomentDialog

import kotlinx.android.synthetic.main.activity_circle_top_cream.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleTopCreamActivity : BaseActivity() {

    /**
     * Written to the saved state so that a recreated activity reopens the same circle.
     */
    private var circleId: String = ""
    private lateinit var adapter: CircleTopCreamAdapter
    /**
     * Assigned only when initData returns true; everything after that step in onCreate reads it.
     */
    private lateinit var circleModel: CircleModel

    /**
     * Saved state wins over the intent, so a recreated activity uses the id stored by
     * onSaveInstanceState. The method calls finish() and returns false when the id is empty or
     * absent, or when circleManager knows no such circle; the caller must stop setup in that case.
     */
    private fun initData(savedInstanceState: Bundle?): Boolean {
        circleId = if (savedInstanceState != null) {
            savedInstanceState.getString(KEY_CIRCLE_ID)
        } else {
            intent.getStringExtra(KEY_CIRCLE_ID)
        }
        if (circleId.isNullOrEmpty()) {
            finish()
            return false
        }
        val circle = circleManager.getCircle(circleId)
        if (circle != null) {
            circleModel = circle
            return true
        }

        finish()
        return false
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_CIRCLE_ID, circleId)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_circle_top_cream)

        // Returning here keeps the code below from touching adapter or circleModel, which are
        // still uninitialized when initData fails.
        if (!initData(savedInstanceState)) {
            return
        }

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        // The five lambdas are the adapter's row callbacks, in order: more menu, media tap (view,
        // moment, media index), comment, collect and like.
        adapter = CircleTopCreamAdapter(circleModel, { mMoment ->
            moreMoment(mMoment)
        }, { view, mMoment, mIndex ->
            checkMoment(view, mMoment, mIndex)
        }, { mMoment ->
            commentingMoment(mMoment)
        }, { mMoment ->
            collectingMoment(mMoment)
        }, { mMoment ->
            likingMoment(mMoment)
        })

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // With no item animator, the set and remove calls made from the event handler change rows
        // without animation.
        list.itemAnimator = null

        // The spinner is shown for the first load; the callback in refresh clears it.
        refresh_layout.isRefreshing = true
        refresh_layout.setOnRefreshListener {
            refresh()
        }

        refresh()

        EventBus.getDefault().register(this)
    }

    /**
     * On success the adapter is reset only when the list is non-null, so a successful null result
     * keeps the old rows. The empty view then follows the resulting item count. On failure only a
     * toast is shown, and the rows and empty view stay as they were.
     */
    private fun refresh() {
        circleManager.getTopMoments(circleModel) { success, moments, errorMessage ->
            refresh_layout.isRefreshing = false
            if (success) {
                if (moments != null) {
                    adapter.reset(moments)
                }
                if (adapter.itemCount > 0) {
                    empty_layout.visibility = View.GONE
                } else {
                    empty_layout.visibility = View.VISIBLE
                }

            } else {
                QChatToast.getInstance().show(errorMessage)
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun commentingMoment(momentModel: CircleMomentModel) {
        val editCommentDialog = EditCommentDialog()
        editCommentDialog.setListener { content ->
            showProgress("")
            // On success it opens the moment's detail screen and closes the dialog; on failure the
            // dialog stays open with the typed text.
            circleManager.sendComment(content, momentModel) { success, error ->
                dismissProgress()
                if (!success) {
                    if (error != null) {
                        QChatToast.getInstance().show(error)
                    }
                } else {
                    MomentDetailActivity.launch(this, momentModel.id)
                    editCommentDialog.close()
                }
            }
        }
        editCommentDialog.show(supportFragmentManager, "editCommentDialog")
    }

    private fun collectingMoment(momentModel: CircleMomentModel) {
        showProgress("")
        // Asks for the opposite of the current collected flag. Errors are toasted only when
        // non-empty, and nothing here touches the list.
        circleManager.setMomentCollect(momentModel, !momentModel.collected) { success, error ->
            dismissProgress()
            if (!success && !error.isNullOrEmpty()) {
                QChatToast.getInstance().show(error)
            }
        }
    }

    private fun likingMoment(momentModel: CircleMomentModel) {
        showProgress("")
        // Asks for the opposite of the current liked flag, with the same error handling as
        // collectingMoment.
        circleManager.setMomentLike(momentModel, !momentModel.liked) { success, error ->
            dismissProgress()
            if (!success && !error.isNullOrEmpty()) {
                QChatToast.getInstance().show(error)
            }
        }
    }

    private fun moreMoment(momentModel: CircleMomentModel) {
        val account = accountManager.currentAccount
        val phone = account?.phone ?: "error"
        // In circles of type 0 every user counts as a manager; otherwise isManager decides from
        // the current phone. With no account, the fallback literal is used as the phone in both
        // checks.
        val manager = if (circleModel.type == 0) true else circleModel.isManager(phone)
        // Managers can delete any moment, others only their own, matched by sender against the
        // phone.
        val delete = manager || TextUtils.equals(momentModel.sender, phone)
        var stick: Int = 0
        if (manager) {
            // stick is 0 for non-managers, 1 when the moment is not pinned and 2 when topTime > 0.
            // For example, a manager opening a moment with topTime 0 gets 1.
            if (momentModel.topTime > 0) stick = 2 else stick = 1
        }

        val shareCircleMomentDialog = ShareCircleMomentDialog.newInstance(momentModel.id, stick, delete)
        shareCircleMomentDialog.setListener(object : ShareCircleMomentDialog.OnListener {
            override fun onListener(which: Int, code: String?) {
            }

            override fun delete() {
                deleteMoment(momentModel)
            }

            override fun stick() {
                setMomentTopMoment(momentModel)
            }
        })
        shareCircleMomentDialog.show(supportFragmentManager, "shareCircleMomentDialog")
    }

    private fun checkMoment(view: View, momentModel: CircleMomentModel, index: Int) {
        // The "image_view" transition name matches the key later set on SharedElementModel, and
        // "circle_details" is the tag that shareElementRequestReturn answers.
        val pair = Pair(view, "image_view")
        CircleCheckImageAndVideoActivity.jumpActivity(this, momentModel.id, index, "circle_details", pair)
    }

    private fun deleteMoment(momentModel: CircleMomentModel) {
        showProgress("")
        circleManager.deleteMoment(momentModel) { success, error ->
            dismissProgress()
            if (success) {
                // The position is looked up when the delete completes, not captured when the menu
                // opened.
                adapter.remove(adapter.items.indexOf(momentModel))
                QChatToast.getInstance().show(R.string.set_moment_delete_success)
            } else if (!TextUtils.isEmpty(error)) {
                QChatToast.getInstance().show(error)
            }
        }
    }

    private fun setMomentTopMoment(momentModel: CircleMomentModel) {
        // Pins when topTime <= 0 and unpins otherwise. Unlike the other handlers, it shows no
        // progress and changes no row here.
        val top = momentModel.topTime <= 0
        circleManager.setMomentTop(momentModel, top) { success, error ->
            if (success) {
                QChatToast.getInstance().show(R.string.set_Moment_top_success)
            } else if (!TextUtils.isEmpty(error)) {
                QChatToast.getInstance().show(error)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                val data = event.obj1 ?: return
                val mModel = data as CircleMomentModel
                // Rows are matched by id, not by object equality, because the event carries its
                // own model instance.
                var idx = -1
                for ((index, itemModel) in adapter.items.withIndex()) {
                    if (mModel.id == itemModel.id) {
                        idx = index
                        break
                    }
                }
                // Moments that are not in this list are ignored.
                if (adapter.itemCount <= idx || idx < 0) return
                // A moment that is still pinned replaces its row. One with topTime <= 0 no longer
                // belongs here, so it is dropped and the empty view is rechecked; for example, a
                // moment unpinned elsewhere with topTime 0 is removed.
                if (mModel.topTime > 0) {
                    adapter.set(idx, mModel)
                } else {
                    adapter.remove(idx)
                    if (adapter.itemCount > 0) {
                        empty_layout.visibility = View.GONE
                    } else {
                        empty_layout.visibility = View.VISIBLE
                    }
                }
            }

            "share_element_request_return" -> {
                // obj1 is the requester's tag, obj2 the media index and obj3 the moment id. A null
                // tag ends handling.
                val type = (event.obj1 ?: return) as String
                val index = event.obj2 as Int
                val momentId = event.obj3 as String
                shareElementRequestReturn(type, index, momentId)
            }
        }
    }

    /**
     * Only "circle_details" requests get a reply: exactly one
     * "share_element_notice_return_position" event carrying the key, with a model attached only
     * when a matching view was found. An unknown moment gets the reply without a model.
     */
    private fun shareElementRequestReturn(key: String, index: Int, momentId: String) {
        if (TextUtils.equals(key, "circle_details")) {
            val moment = circleManager.getMoment(momentId)
            if (moment == null) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", key))
                return
            }

            val manager = list.layoutManager as LinearLayoutManager
            // Scans the visible positions from first to last for the row whose id matches the
            // moment.
            var firstItemPosition = manager.findFirstVisibleItemPosition()
            val lastItemPosition = manager.findLastVisibleItemPosition()
            var holderForAdapterPosition: RecyclerView.ViewHolder? = null
            if (firstItemPosition <= lastItemPosition) {
                while (true) {
                    val item = adapter.getItem(firstItemPosition)
                    if (TextUtils.equals(item.id, moment.id)) {
                        holderForAdapterPosition = list.findViewHolderForAdapterPosition(firstItemPosition)
                        break
                    }
                    // The loop stops at the last visible row, so the holder stays null when the
                    // moment is scrolled off-screen.
                    if (firstItemPosition == lastItemPosition) break
                    firstItemPosition++
                }
            }

            val model = SharedElementModel()
            var view: View? = null
            val location = IntArray(2)
            if (holderForAdapterPosition != null) {
                // Only MomentHolder rows carry media views; any other holder leaves view null.
                if (holderForAdapterPosition is CircleDetailsAdapter.MomentHolder) {
                    // A visible video takes index 0, shifting the image indices by one
                    if (index == 0 && holderForAdapterPosition.video.visibility == View.VISIBLE) {
                        view = holderForAdapterPosition.video
                    } else {
                        // Example: with the video visible, index 2 maps to image child 1; without
                        // it, index 2 maps to child 2.
                        if (holderForAdapterPosition.video.visibility == View.VISIBLE) {
                            view = holderForAdapterPosition.images.getChildAt(index - 1)
                        } else {
                            view = holderForAdapterPosition.images.getChildAt(index)
                        }
                    }
                }
            }
            if (view != null) {
                // Window coordinates plus the view's size become the from-bounds handed back to
                // the requester.
                view.getLocationInWindow(location)
                model.fromLeft = location[0]
                model.fromTop = location[1]
                model.fromWidth = view.width
                model.fromHeight = view.height
                model.key = "image_view"
            }

            // An empty key means no view was found, so the reply is posted without a model.
            if (TextUtils.isEmpty(model.key)) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", key))
            } else {
                EventBus.getDefault().post(Event("share_element_notice_return_position", key, model))
            }
        }
    }

    companion object {
        const val KEY_CIRCLE_ID = "circleId"
        /**
         * Puts the id into the extra that initData reads when there is no saved state.
         */
        fun launch(circleId: String, context: Context) {
            val intent = Intent(context, CircleTopCreamActivity::class.java)
            intent.putExtra(CircleTopCreamActivity.KEY_CIRCLE_ID, circleId)
            context.startActivity(intent)
        }
    }
}

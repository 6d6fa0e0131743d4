/*
 * Shows one circle's details: a header with avatar, name, member count and pinned-moment count,
 * above a paged list of the circle's moments with actions for each. onCreate gets the circle id
 * from saved state or the launching intent and loads the circle from circleManager. It then wires
 * the title bar and buttons and builds CircleDetailsAdapter with callbacks for more, comment,
 * collect, check and like. The list is filled first from the database and then refreshed through
 * circleManager's asynchronous getMomentsForCircle; pulling up the footer appends older pages
 * keyed by the last item's createdTime. Main-thread EventBus events keep the list and header in
 * step with other screens and answer shared-element return requests from the image viewer.
 */
package com.velrito.qchat.circle

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForLargeAvatar
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.scroll.IScrollStatus
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.ui.activity.GlobalSearchActivity
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareCircleMomentDialog
import kotlinx.android.synthetic.main.circle_details_activity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered on EventBus at the end of onCreate and unregistered in onDestroy.
 */
class CircleDetailsActivity : BaseActivity() {
    /**
     * Comes from the saved bundle or the intent, and is written back under "circleId" in
     * onSaveInstanceState so it survives recreation.
     */
    private var circleId: String? = null

    /**
     * Assigned only when circleManager.getCircle finds the circle; the circle-info event handler
     * rereads fields from this same reference without fetching again.
     */
    private lateinit var circleModel: CircleModel
    private lateinit var adapter: CircleDetailsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any view is touched because it may call finish() and decides whether
        // circleModel exists.
        initData(savedInstanceState)

        setContentView(R.layout.circle_details_activity)

        // An empty or unknown id has already made initData call finish(), so no listeners, adapter
        // or EventBus registration are set up.
        if (isFinishing) {
            return
        }

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

            override fun onTitleOverflowClick(v: View) {
                GlobalSearchActivity.launch(this@CircleDetailsActivity, 1)
            }

            override fun onTitleRightClick(v: View) {
                CircleSettingActivity.launch(this@CircleDetailsActivity, circleModel.id)

            }
        })

        findViewById<TextView>(R.id.publish).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MomentPublishActivity.launch(this@CircleDetailsActivity, circleId!!)
            }
        })

        findViewById<TextView>(R.id.circle_chat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ChatActivity.launch(this@CircleDetailsActivity, circleId!!, 1)
            }
        })

        findViewById<TextView>(R.id.set_top).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                CircleTopCreamActivity.launch(circleId!!, this@CircleDetailsActivity)
            }
        })
        val set_top_number = findViewById<TextView>(R.id.set_top_number)

        // The pinned-moment count is shown as a bare number.
        set_top_number.text = "${circleModel.topMomentCount}"

        val add_member = findViewById<LargeButton>(R.id.add_member)
        // The add-member button shows only while the members list is empty.
        add_member.visibility = if (circleModel.members.size > 0) View.GONE else View.VISIBLE

        findViewById<LargeButton>(R.id.add_member).setOnClickListener {
            CircleMemberEditActivity.launch(this@CircleDetailsActivity, circleId!!, true)
        }

        val circleMemberNumber = findViewById<TextView>(R.id.circle_member_number)
        // The formatted count is members.size + 1, so an empty members list shows 1 and three
        // members show 4.
        circleMemberNumber.text = String.format(resources.getString(R.string.circle_member_number), circleModel.members.size + 1)

        // The lambdas are positional and must follow the adapter constructor's order: more,
        // comment, collect, check (view, moment, index), like.
        adapter = CircleDetailsAdapter(circleModel,
                { moment ->
                    moreMoment(moment)
                },
                { moment ->
                    commentingMoment(moment)
                },
                { moment ->
                    collectingMoment(moment)
                },
                { view, moment, index ->
                    checkMoment(view, moment, index)
                },
                { moment ->
                    likingMoment(moment)
                }
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // With no item animator, the adapter's set, remove and add calls redraw rows directly.
        list.itemAnimator = null

        initView()
        // Registered last, because every event handler uses the adapter, header or name views
        // created above.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.apply {
            putString("circleId", circleId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // The saved bundle takes priority over the intent, so a recreated activity keeps its
        // circle.
        circleId = if (savedInstanceState != null) savedInstanceState.getString("circleId") else intent.getStringExtra("circleId")
        // The invite flag opens the member editor at once, on top of this screen, on first creation only.
        if (savedInstanceState == null && intent.getBooleanExtra("isInviteFriend", false)) {
            CircleMemberEditActivity.launch(this, circleId!!, true)
        }

        if (TextUtils.isEmpty(this.circleId)) {
            finish()
        } else {
            // If circleManager has no circle with this id, the activity finishes.
            circleManager.getCircle(circleId!!)?.let {
                circleModel = it
            } ?: run {
                finish()
            }
        }
    }

    private fun checkMoment(view: View, model: CircleMomentModel, index: Int) {
        // The tag "circle_details" and the shared-element name "image_view" are matched again in
        // shareElementRequestReturn when the viewer returns.
        CircleCheckImageAndVideoActivity.jumpActivity(this, model.id, index, "circle_details", Pair(view, "image_view"))
    }

    private fun moreMoment(moment: CircleMomentModel) {
        // With no signed-in account the phone becomes "error", and the manager check and sender
        // match below use that string.
        val phone = accountManager.currentAccount?.phone ?: "error"

        // Circles of type 0 give every viewer manage permission; other types ask isManager with
        // the circle and phone.
        val hasManagePermission = if (circleModel.type == 0) {
            true
        } else {
            circleModel.isManager(phone)
        }

        // Managers may delete any moment; anyone else may delete only moments whose sender equals
        // their phone.
        val canDelete = hasManagePermission || TextUtils.equals(moment.sender, phone)

        // Passed to the dialog: 0 without manage permission, 2 when already pinned (topTime > 0),
        // else 1.
        val momentTop = if (hasManagePermission) {
            if (moment.topTime > 0) 2 else 1
        } else {
            0
        }

        // Of the dialog's callbacks, only stick and delete act; onListener ignores its code.
        ShareCircleMomentDialog.newInstance(moment.id, momentTop, canDelete).apply {
            setListener(object : ShareCircleMomentDialog.OnListener {
                override fun onListener(code: Int, codeStr: String?) {
                }

                override fun stick() {
                    setMomentTopMoment(moment)
                }

                override fun delete() {
                    deleteMoment(moment)
                }
            })

        }.onlyShow(this, "shareCircleMomentDialog")
    }

    private fun deleteMoment(moment: CircleMomentModel) {
        // Success shows a toast; a failure with an empty message stays silent.
        circleManager.deleteMoment(moment) { result, message ->
            if (result) {
                QChatToast.getInstance().show(R.string.set_moment_delete_success)
            } else if (!TextUtils.isEmpty(message)) {
                QChatToast.getInstance().show(message)
            }
        }
    }

    private fun setMomentTopMoment(moment: CircleMomentModel) {
        // Toggles the pin: topTime 0 gives isTop true (pin), any positive topTime gives false
        // (unpin).
        val isTop = moment.topTime <= 0

        // The progress dialog opens before the request and closes first thing in the callback,
        // whatever the result.
        showProgress("")
        circleManager.setMomentTop(moment, isTop) { result, message ->
            dismissProgress()

            if (result) {
                if (isTop) {
                    QChatToast.getInstance().show(R.string.set_Moment_top_success)
                } else {
                    QChatToast.getInstance().show(R.string.clear_Moment_top_success)
                }
            } else if (!TextUtils.isEmpty(message)) {
                QChatToast.getInstance().show(message)
            }
        }
    }

    private fun commentingMoment(moment: CircleMomentModel) {
        // On success the dialog closes and the moment's detail screen opens; on failure the dialog
        // stays open and a non-null message is toasted.
        EditCommentDialog().apply {
            setListener { text ->
                showProgress("")
                circleManager.sendComment(text, moment) { result, message ->
                    dismissProgress()
                    if (result) {
                        close()
                        MomentDetailActivity.launch(this@CircleDetailsActivity, moment.id)
                    } else if (message != null) {
                        QChatToast.getInstance().show(message)
                    }
                }
            }
            show(supportFragmentManager, "editCommentDialog")
        }
    }

    private fun collectingMoment(moment: CircleMomentModel) {
        showProgress("")
        // Sends the inverse of the current collected flag; success does nothing here, and failure
        // shows a non-empty message.
        circleManager.setMomentCollect(moment, !moment.collected) { result, message ->
            dismissProgress()
            if (!result) {
                if (!TextUtils.isEmpty(message)) {
                    QChatToast.getInstance().show(message)
                }
            }
        }
    }

    private fun likingMoment(moment: CircleMomentModel) {
        showProgress("")
        // Same flow as collecting, toggling liked.
        circleManager.setMomentLike(moment, !moment.liked) { result, message ->
            dismissProgress()
            if (!result) {
                if (!TextUtils.isEmpty(message)) {
                    QChatToast.getInstance().show(message)
                }
            }
        }
    }

    private fun initView() {
        // Loads avatar and name once; later changes arrive through event_circle_info_changed.
        avatar.loadForLargeAvatar(circleModel.avatar)

        name.text = circleModel.name

        // init refresh and load
        initRefreshAndLoad()
    }

    private fun initRefreshAndLoad() {
        // The database copy is shown at once, before the header's refresh fetch below returns.
        val list = mutableListOf<CircleMomentModel>()
        list.addAll(circleManager.getMomentsForCircleFromDatabase(circleId!!, 0, true, LIST_MAX_COUNT))
        if (list.isEmpty()) {
            // A single default CircleMomentModel is added so the adapter never has zero items;
            // removeItem keeps the same rule.
            list.add(CircleMomentModel())
        }
        adapter.reset(list)

        header.setListener {
            // Timestamp 0 asks for the newest page of up to LIST_MAX_COUNT moments.
            circleManager.getMomentsForCircle(circleId!!, 0, true, LIST_MAX_COUNT) { result, data ->
                if (result) {
                    val list = mutableListOf<CircleMomentModel>()
                    list.addAll(data!!)

                    if (list.isEmpty()) {
                        list.add(CircleMomentModel())
                    }

                    // Uses data.size from before the placeholder was added: 12 < 30 marks the end,
                    // while a full 30 allows more pages.
                    footer.isEnd = data.size < LIST_MAX_COUNT
                    adapter.reset(list)
                }
                // Refresh stops whether or not the request succeeded; on failure the list keeps
                // its previous content.
                header.stopRefresh()
            }
        }

        // Starts a refresh right away, so the cached list is replaced by fetched data.
        header.startRefurbish()

        footer.setOnRefreshListener {
            var timestamp = 0L
            // The list always holds at least one item, so the page normally starts at the last
            // row's createdTime.
            if (adapter.itemCount > 0) {
                timestamp = adapter.getItem(adapter.itemCount - 1).createdTime
            }
            circleManager.getMomentsForCircle(circleId!!, timestamp, false, LIST_MAX_COUNT) { result, data ->
                if (result) {
                    // Only the first item is checked: with a last shown createdTime of 1000, a
                    // page starting at 1000 drops that entry.
                    if (data!!.isNotEmpty()) {
                        // the first item is the one already shown at the end of the list
                        if (data[0].createdTime == timestamp) {
                            (data as MutableList<CircleMomentModel>).remove(data[0])
                        }
                    }
                    loadSuccess(data)
                } else {
                    loadError()
                }

                header.stopRefresh()
            }
        }
    }

    /**
     * Appends the page, then ends the footer pull if one is showing.
     */
    fun loadSuccess(collection: List<CircleMomentModel>) {
        adapter.addAll(collection)

        // A negative mSpinner means the footer is pulled up; it animates back to 0 before end is
        // decided.
        if (scrollLayout.mSpinner < 0) {
            footer.status = IScrollStatus.Finish
            scrollLayout.animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    // For example, 28 new items give 29 < 30 and end the list, while 29 give 30
                    // and keep loading on.
                    footer.isEnd = collection.size + 1 < LIST_MAX_COUNT
                }
            })
        } else {
            footer.status = IScrollStatus.None
        }
    }

    fun loadError() {
        // Same spinner handling as loadSuccess, but appends nothing and leaves the end flag as it
        // was.
        if (scrollLayout.mSpinner < 0) {
            footer.status = IScrollStatus.Finish
            scrollLayout.animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                }
            })
        } else {
            footer.status = IScrollStatus.None
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_deleted" -> {
                event.obj1?.let {
                    // obj1 must be a CircleMomentModel; every row with its id is removed.
                    removeItem(adapter, it as CircleMomentModel)
                }
            }
            "share_element_request_return" -> {
                event.obj1?.let {
                    // obj1 is passed as the tag parameter and obj3 as momentId, with obj2 the
                    // index inside the moment.
                    val type = it as String
                    val position = event.obj2 as Int
                    val tag = event.obj3 as String
                    shareElementRequestReturn(type, position, tag)
                }
            }
            "event_circle_list_changed" -> {
                // A change to the circle list triggers a full refresh from timestamp 0.
                header.startRefurbish()
            }
            "event_moment_info_changed" -> {
                event.obj1?.let {
                    changeItem(adapter, it as CircleMomentModel)
                }
            }
            "event_circle_info_changed" -> {
                // Rereads the held circleModel and repeats the header setup from onCreate;
                // changeBlur runs after the new avatar load starts.
                name.text = circleModel.name
                name.requestLayout()

                avatar.loadForLargeAvatar(circleModel.avatar)
                header.changeBlur()

                val set_top_number = findViewById<TextView>(R.id.set_top_number)

                set_top_number.text = "${circleModel.topMomentCount}"

                val circleMemberNumber = findViewById<TextView>(R.id.circle_member_number)
                circleMemberNumber.text = String.format(resources.getString(R.string.circle_member_number), circleModel.members.size + 1)

                val add_member = findViewById<LargeButton>(R.id.add_member)
                add_member.visibility = if (circleModel.members.size > 0) View.GONE else View.VISIBLE
            }
        }
    }

    private fun changeItem(adapter: CircleDetailsAdapter, model: CircleMomentModel) {
        // Replaces every row with a matching id, not just the first.
        for (i in 0 until adapter.itemCount) {
            val item = adapter.getItem(i)
            if (item.id == model.id) {
                adapter.set(i, model)
            }
        }
    }

    private fun removeItem(adapter: CircleDetailsAdapter, moment: CircleMomentModel) {
        // Matches are collected first and removed afterwards, so removal does not shift indices
        // during the scan.
        val removeList = mutableListOf<CircleMomentModel>()
        for (i in 0 until adapter.itemCount) {
            val item = adapter.getItem(i)
            if (item.id == moment.id) {
                removeList.add(item)
            }
        }

        for (item in removeList) {
            adapter.remove(item)
        }

        // Restores the single placeholder row once the last moment is gone.
        if (adapter.items.isEmpty()) {
            adapter.add(CircleMomentModel())
        }
    }


    private fun shareElementRequestReturn(tag: String, position: Int, momentId: String) {
        // Only requests tagged "circle_details", as sent from checkMoment, are answered.
        if (TextUtils.equals(tag, "circle_details")) {
            val moment = circleManager.getMoment(momentId)
            // If the moment no longer exists, the reply carries no position model.
            if (moment == null) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", tag))
                return
            }

            val layoutManager = list.layoutManager as LinearLayoutManager
            val firstItem = layoutManager.findFirstVisibleItemPosition()
            val lastItem = layoutManager.findLastVisibleItemPosition()

            var view: RecyclerView.ViewHolder? = null

            // Only visible rows are searched; a moment scrolled off screen leaves view null and
            // the reply empty.
            if (firstItem <= lastItem) {
                for (i in firstItem..lastItem) {
                    val item = adapter.getItem(i)
                    if (TextUtils.equals(item.id, moment.id)) {
                        view = list.findViewHolderForAdapterPosition(i)
                        break
                    }
                }
            }

            val sharedElementModel = SharedElementModel()

            var returnView: View? = null
            val array = intArrayOf(0, 0)

            view?.let {
                (it as? CircleDetailsAdapter.MomentHolder)?.let {
                    // When a video is shown it takes index 0, so images shift by one: position 2
                    // with a video maps to image child 1, and without one to child 2.
                    if (position == 0 && it.video.visibility == View.VISIBLE) {
                        returnView = it.video
                    } else if (it.video.visibility == View.VISIBLE) {
                        returnView = it.images.getChildAt(position - 1)
                    } else {
                        returnView = it.images.getChildAt(position)
                    }
                }
            }

            returnView?.apply {
                // Records the view's window position and size so the viewer can animate back onto
                // it.
                getLocationInWindow(array)
                sharedElementModel.fromLeft = array[0]
                sharedElementModel.fromTop = array[1]
                sharedElementModel.fromWidth = width
                sharedElementModel.fromHeight = height
                sharedElementModel.key = "image_view"
            }
            // The key is set only when a return view was found, so without one the reply has no
            // model.
            if (TextUtils.isEmpty(sharedElementModel.key)) {
                EventBus.getDefault().post(Event("share_element_notice_return_position", tag))
            } else {
                EventBus.getDefault().post(Event("share_element_notice_return_position", tag, sharedElementModel))
            }
        }
    }

    companion object {
        /**
         * The key constants match the literal extra names used in launch, initData and
         * onSaveInstanceState.
         */
        const val KEY_CIRCLE_ID = "circleId"
        const val KEY_IS_INVITE_FRIEND = "isInviteFriend"
        /**
         * Page size for every moment query and for the end-of-list tests.
         */
        const val LIST_MAX_COUNT: Int = 30

        /**
         * isInviteFriend defaults to false; when true, the new screen opens the member editor
         * straight away.
         */
        fun launch(circleId: String, context: Context, isInviteFriend: Boolean = false) {
            val intent = Intent(context, CircleDetailsActivity::class.java)
            intent.putExtra("circleId", circleId)
            intent.putExtra("isInviteFriend", isInviteFriend)
            context.startActivity(intent)
        }
    }
}

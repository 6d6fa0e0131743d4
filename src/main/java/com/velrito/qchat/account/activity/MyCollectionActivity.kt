/*
 * Shows the signed-in account's saved collections in a list, with a search mode that swaps in
 * keyword results and an optional starting scroll to one entry. onCreate needs a current account,
 * builds the adapter, loads every collection into the cached `collections` and only then scrolls
 * to the requested target id. An EventBus subscription reloads whichever list is showing when
 * collections change. It also answers a full-screen viewer's request for the on-screen position
 * and size of the thumbnail it was opened from. Deleting goes through a confirmation dialog and
 * the collection manager, not the adapter directly.
 */
package com.velrito.qchat.account.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.account.adapter.MyCollectionAdapter2
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.circle.CircleCheckImageAndVideoActivity
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.collection.CollectionModel
import kotlinx.android.synthetic.main.activity_my_collection.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyCollectionActivity : BaseActivity() {

    /**
     * Only checked for null in onCreate; without an account the activity finishes at once.
     */
    private var currentAccount: AccountModel? = null
    private lateinit var adapter: MyCollectionAdapter2
    /**
     * Written only by showSearchList; decides which list an `event_collection_changed` reloads and
     * what the back key does.
     */
    private var isShowSearchList = false
    /**
     * Full, unfiltered list from the last resetAllCollections; it backs the initial scroll and is
     * restored on back without querying again.
     */
    private lateinit var collections :List<CollectionModel>

    companion object {

        // A non-null id makes onCreate scroll to the first collection whose targetId equals it.
        fun launch(id: String? = null,context: Context) {
            val intent = Intent(context, MyCollectionActivity::class.java)
            intent.putExtra("id",id)
            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_collection)
        // On a restore the id is dropped, so the list is not scrolled back to that entry again.
        var id: String? = if (savedInstanceState == null) {
            intent.getStringExtra("id")
        } else {
            null
        }
        currentAccount = accountManager.currentAccount
        // Returning here skips registering on EventBus, so onDestroy's unregister covers a
        // subscriber that was never added.
        if (currentAccount == null) {
            finish()
            return
        }
        title_bar.setOnTitleButtonClickListener(object :
                TitleBar.OnTitleButtonClickListener {

            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })

        adapter = MyCollectionAdapter2(this, { view, moment, index ->
            checkMoment(view, moment, index)
        }) { collection -> deleteCollection(collection) }
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(this)

        // Must run before the id lookup below, since it sets the lateinit `collections` that the
        // lookup reads.
        resetAllCollections()

        showSearchList(false)

        search_bar.setOnSearchListener(object : SearchBar.OnSearchListener {

            override fun onSearchStart() {
                showSearchList(true)

                // Entering search clears the list before any keyword arrives, and the empty view
                // stays hidden until a search returns nothing.
                adapter.clear()//首先清空列表中的消息列表

                empty_layout.visibility = View.GONE
            }

            override fun onSearchStop() {
                showSearchList(false)

                resetAllCollections()
            }

            override fun onSearch(keywords: String) {
                adapter.setSearchText(keywords)

                // Same query and arguments as resetSearchCollections; a null result is treated the
                // same as an empty one.
                val results = collectionManager.searchCollections(keywords,
                        900, 0)
                if (results != null) {
                    adapter.reset(results)

                    if (results.isEmpty()) {
                        empty_layout.visibility = View.VISIBLE
                    } else {
                        empty_layout.visibility = View.GONE
                    }
                } else {
                    empty_layout.visibility = View.VISIBLE
                }
            }

        })
        EventBus.getDefault().register(this)

        if (id != null) {
            // The `flag < 0` check keeps the first match; `return@forEachIndexed` ends only the
            // current iteration, not the loop. If no targetId matches, flag stays -1 and no scroll
            // happens.
            var flag = -1
            collections.forEachIndexed { index,collection ->
                if (flag < 0 && collection.targetId == id){
                    flag = index
                    return@forEachIndexed
                }

            }

            val count = adapter.itemCount
            if (flag < 0 || flag >= count) return
            list.scrollToPosition(flag)
        }

    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)

        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)

    fun onEventBus(event: Event) {
        // A viewer posts `share_element_request_return` with a key naming who opened it. The reply
        // carries the same key, plus a SharedElementModel when the thumbnail is visible.
        when (event.action) {
            "share_element_request_return" -> {
                val key = event.obj1 ?: return
                Log.e("dev_user", "sharedElement.key:$key")
                // This branch matches the event's obj2 against each item's targetId and measures
                // the holder's image.
                if (TextUtils.equals(key as String, "SingleCheckImageAndVideoActivity")) {
                    val element = SharedElementModel()

                    val location = IntArray(2)


                    var flag = -1
                    adapter.items.forEachIndexed { index,model ->
                        if (flag < 0 && model.targetId == event.obj2 as String){
                            flag = index
                            return@forEachIndexed
                        }

                    }

                    val layoutManager = list.layoutManager as LinearLayoutManager
                    val firstPosition = layoutManager.findFirstVisibleItemPosition()
                    val lastPosition = layoutManager.findLastVisibleItemPosition()
                    // Only rows between the first and last visible positions have a bound view
                    // holder to measure. Off-screen items leave element.key unset.
                    if (flag >= 0 && firstPosition <= flag && lastPosition >= flag) {
                        val holder = list.findViewHolderForAdapterPosition(flag) as MyCollectionAdapter2.ViewHolderOfMessage
                        holder.image.getLocationInWindow(location)
                        element.fromLeft = location[0]
                        element.fromTop = location[1]
                        element.fromWidth = holder.image.measuredWidth
                        element.fromHeight = holder.image.measuredHeight
                        element.key = "image_view"
                    }

                    // An unset key means nothing was measured, so the reply goes out without a
                    // position.
                    if (TextUtils.isEmpty(element.key)) {
                        EventBus.getDefault().post(Event("share_element_notice_return_position", key))
                    } else {
                        EventBus.getDefault().post(Event("share_element_notice_return_position", key,
                                element))
                    }
                } else if (key == "circle_collection") {
                    val mediaIndex = event.obj2 as Int
                    val id = event.obj3 as String
                    shareElementRequestReturn(key , mediaIndex, id)
                }
            }
            "event_collection_changed" -> {
                // deleteCollection never touches the adapter, so this reload is what refreshes the
                // list. In search mode the search bar's current text is run again.
                if (isShowSearchList) {
                    resetSearchCollections(search_bar.text.toString())
                } else {
                    resetAllCollections()
                }
            }
        }
    }


    private fun shareElementRequestReturn(key: String, mediaIndex: Int, id: String) {
        //查询动态是否存在，若不存在则直接结束（视为删除了）
        val moment = circleManager.getMoment(id)
        // A moment that can no longer be found is taken as deleted, and the reply carries only the
        // key.
        if (moment == null) {
            EventBus.getDefault().post(Event("share_element_notice_return_position", key))
            return
        }

        val element = SharedElementModel()

        val location = IntArray(2)

        var view: View? = null
        val layoutManager = list.layoutManager as LinearLayoutManager
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()
        //查找该动态在列表中的位置
        var flag = -1
        // Moments are matched by moment id, not targetId; the first match wins.
        adapter.items.forEachIndexed { index,model ->
            if (flag < 0 && model.moment?.id == id){
                flag = index
                return@forEachIndexed
            }

        }

        if (flag >= 0 && firstPosition <= flag && lastPosition >= flag) {
            val holder = list.findViewHolderForAdapterPosition(flag) as MyCollectionAdapter2.ViewHolderOfCircle
            // When the video view is shown it takes media index 0 and images start at 1. So
            // mediaIndex 3 maps to image child 2 with a video, and to child 3 without one.
            if (mediaIndex == 0 && holder.video.visibility == View.VISIBLE) {
                view = holder.video
            } else {
                if (holder.video.visibility == View.VISIBLE) {
                    view = holder.images.getChildAt(mediaIndex - 1)
                } else {
                    view = holder.images.getChildAt(mediaIndex)
                }
            }
        }

        if (view != null) {
            view.getLocationInWindow(location)
            element.fromLeft = location[0]
            element.fromTop = location[1]
            // Uses width/height here, while the other branch uses the measured sizes.
            element.fromWidth = view.width
            element.fromHeight = view.height
            element.key = "image_view"
        }

        if (TextUtils.isEmpty(element.key)) {
            EventBus.getDefault().post(Event("share_element_notice_return_position", key))
        } else {
            EventBus.getDefault().post(Event("share_element_notice_return_position", key,
                    element))
        }
    }

    /**
     * Also switches into search mode, so a reload during search keeps showing results for the
     * current text.
     */
    private fun resetSearchCollections(text: String) {
        adapter.setSearchText(text)
        showSearchList(true)

        val results = collectionManager.searchCollections(text,
                900, 0)
        if (results != null) {
            adapter.reset(results)

            if (results.isEmpty()) {
                empty_layout.visibility = View.VISIBLE
            } else {
                empty_layout.visibility = View.GONE
            }
        } else {
            empty_layout.visibility = View.VISIBLE
        }
    }

    private fun resetAllCollections() {
        // Clearing searchText before reset lets the adapter bind items without a search term.
        adapter.setSearchText("")
        collections = collectionManager.getAllCollections()
        adapter.reset(collections)
        if (collections.isEmpty()) {
            empty_layout.visibility = View.VISIBLE
        } else {
            empty_layout.visibility = View.GONE
        }
    }


    private fun checkMoment(view: View, moment: CircleMomentModel, index: Int) {
        // The "image_view" transition name matches the key set on replies, linking both ends of
        // the shared element.
        CircleCheckImageAndVideoActivity.jumpActivity(this, moment.id,index,"circle_collection", Pair<View, String>(view, "image_view"))
    }

    override fun onBackPressed() {
        // Back first leaves search mode, restoring the cached full list and its empty view. Only a
        // second back closes the activity.
        if (isShowSearchList) {
            search_bar.quit()
            adapter.setSearchText("")
            adapter.reset(collections)
            if (collections.isEmpty()) {
                empty_layout.visibility = View.VISIBLE
            } else {
                empty_layout.visibility = View.GONE
            }
            showSearchList(false)
        } else
            super.onBackPressed()
    }

    private fun deleteCollection(collection: CollectionModel) {
        val dialog = NormalDialog().apply {
            backgroundColor = R.color.color_transparent_yellow
            okText = "确定"
            cancelText = "取消"
            titleText = "友情提醒"
            contentText = "是否删除收藏"
            // Nothing happens if the collection has no targetId. The progress indicator is
            // dismissed on every callback, and a toast appears only when the delete failed and an
            // error message was given.
            okEvent = {
                collection.targetId?.let {
                    showProgress()
                    collectionManager.deleteByTargetId(it) { isSuccess, err ->
                        dismissProgress()
                        if (!isSuccess && err != null) {
                            Toast.makeText(this@MyCollectionActivity, err, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        dialog.show(supportFragmentManager, "normalDialog")
    }

    /**
     * Only records the mode; it changes no views.
     */
    private fun showSearchList(isShowSearchList: Boolean) {
        this.isShowSearchList = isShowSearchList
    }
}

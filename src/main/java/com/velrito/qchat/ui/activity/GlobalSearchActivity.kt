/*
 * Runs a keyword search across several categories and shows the grouped results in one list, with
 * the category chosen at launch placed first. launch() passes an int code through the intent,
 * initData maps it to a SearchEveryType, and onSaveInstanceState keeps that code across
 * recreation. Each search from the search bar calls the search manager, whose callback clears the
 * adapter's items and rebuilds them through add(): one title row followed by its matches for each
 * non-empty category. From onCreate to onDestroy the activity is registered with EventBus, which
 * it uses to redraw moment rows when a friend changes and to send voice messages posted by other
 * screens.
 */
package com.velrito.qchat.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.searchManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.ui.adapter.GlobalSearchAdapter
import com.velrito.qchat.voice.model.VoiceModel
import com.velrito.qchat.manager.chat.SearchEveryType
import com.velrito.qchat.manager.chat.SearchEveryType.*
import kotlinx.android.synthetic.main.activity_global_search.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class GlobalSearchActivity : BaseActivity(), SearchBar.OnSearchListener {


    companion object {

        /**
         * Int codes carried in the launch intent and saved state; initData turns them into
         * SearchEveryType values, and any other value falls back to FRIEND.
         */
        const val SEARCH_EVERY_TYPE_FRIEND = 0
        const val SEARCH_EVERY_TYPE_CIRCLE_MOMENT = 1
        const val SEARCH_EVERY_TYPE_VOICEIMG = 2

        const val SEARCH_EVERY_TYPE = "searchEveryType"

        fun launch(context: Context, searchEveryType: Int) {
            val intent = Intent(context, GlobalSearchActivity::class.java)
            intent.putExtra(SEARCH_EVERY_TYPE, searchEveryType)
            context.startActivity(intent)
        }
    }

    /**
     * Kept as the raw code so it can be written back into the saved-state bundle under the same
     * key the launch intent uses.
     */
    private var intSearchEveryType: Int = SEARCH_EVERY_TYPE_CIRCLE_MOMENT
    private lateinit var searchEveryType: SearchEveryType

    private val adapter = GlobalSearchAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_search)

        initData(savedInstanceState)
        initView()
        EventBus.getDefault().register(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A restored bundle takes priority over the launch intent, so the category chosen
        // originally survives recreation.
        intSearchEveryType = when(savedInstanceState) {
            null -> intent.getIntExtra(SEARCH_EVERY_TYPE, // 默认为搜索朋友圈动态
                    SEARCH_EVERY_TYPE_CIRCLE_MOMENT)
            else -> savedInstanceState.getInt(SEARCH_EVERY_TYPE,
                    SEARCH_EVERY_TYPE_CIRCLE_MOMENT)
        }
        searchEveryType = when(intSearchEveryType) {
            SEARCH_EVERY_TYPE_FRIEND -> FRIEND
            SEARCH_EVERY_TYPE_CIRCLE_MOMENT -> MOMENT
            SEARCH_EVERY_TYPE_VOICEIMG -> VOICEIMG
            else -> FRIEND
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putInt(SEARCH_EVERY_TYPE, intSearchEveryType)
        super.onSaveInstanceState(outState)
    }

    private fun initView() {
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(this)
        search_bar.setOnSearchListener(this)
        search_bar.showKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onSearchStart() {
    }

    /**
     * Ending the search closes the whole screen rather than only clearing the results.
     */
    override fun onSearchStop() {
        finish()
    }

    override fun onSearch(keywords: String) {
        searchManager.let {
            // The second argument is passed as null; the callback yields results as key/value
            // entries from category to matching items.
            it.searchEverywhere(
                    keywords,
                    null,
                    searchEveryType
            ) { searchContent ->
                adapter.globalSearchText = keywords
                // The list is cleared first so each search shows only its own results; add() then
                // notifies the adapter once per group.
                val items = adapter.items as MutableList<Any>
                items.clear()
                adapter.notifyDataSetChanged()
                searchContent.forEach {
                    when (it.key) {
                        FRIEND -> add(it.value, "好友", it.key)
                        CIRCLE -> add(it.value, "圈子", it.key)
                        MOMENT -> add(it.value, "圈子发表", it.key)
                        VOICEIMG -> add(it.value, "看见", it.key)
                        MESSAGE -> add(it.value, "消息", it.key)
                        else -> add(it.value, "收藏", it.key)
                    }
                }
                // When every group was empty, add() added nothing, so the empty view is shown
                // instead of the list.
                empty_layout.visibility =  if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Empty groups are skipped so no title appears without results. The group matching
     * this.searchEveryType is put at index 0 with its items from index 1, pushing earlier groups
     * down, and other groups are appended. Example: with MOMENT selected and results arriving
     * FRIEND then MOMENT, the list becomes "圈子发表", the moments, "好友", the friends.
     */
    private fun add(anys: List<Any>, title: String, searchEveryType: SearchEveryType) {
        if (anys.isEmpty()) return
        val list = adapter.items as MutableList<Any>
        if (searchEveryType == this.searchEveryType) {
            list.add(0, title)
            list.addAll(1, anys)
        } else {
            list.add(title)
            list.addAll(anys)
        }
        adapter.notifyDataSetChanged()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when(event.action) {
            "event_friend_info_changed" -> {
                val friendModel = event.obj1 as FriendModel
                // Only moment rows whose sender is the changed friend are redrawn, so they bind
                // again with the new friend data.
                for((index, item) in adapter.items.withIndex()) {
                    if (item is CircleMomentModel) {
                        if (item.sender == friendModel.id) {
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
            }
            "prepare_send_audio_message_and_return_chat_session_id" -> {
                val obj1 = event.obj1
                if (obj1 is VoiceModel) {
                    // Type 4 creates the session with 0 as the second argument and type 5 with 1;
                    // any other type sends nothing.
                    if (obj1.type == 4) {
                        val createSession = sessionManager.createSession(obj1.sessionId, 0)
                        sendAudioMessage(obj1.file, obj1.recognitionText, obj1.audioRecordTime, createSession)
                    } else if (obj1.type == 5) {
                        val createSession = sessionManager.createSession(obj1.sessionId, 1)
                        sendAudioMessage(obj1.file, obj1.recognitionText, obj1.audioRecordTime, createSession)
                    }
                }
            }
        }
    }

    /**
     * Wraps the file, its recognised text and its duration in one audio media item and sends it to
     * the given session; the toast shows only when send returns true, and a false result gives no
     * feedback.
     */
    private fun sendAudioMessage(file: File, text: String?, duration: Long, session: SessionModel) {
        val audioMediaModel = MediaFactory.createForAudio(file, text, duration)
        if (messageManager.send(listOf(audioMediaModel), session)) {
            Toast.makeText(this, "语音发送成功", Toast.LENGTH_SHORT).show()
        }
    }
}

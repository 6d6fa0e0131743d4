/*
 * Lists the image and video messages of one chat session and lets the user filter them by file
 * name. The session id comes from an extra or from the saved bundle; without one the activity
 * finishes at once. onCreate loads the messages, drops urgent ones and those with a positive
 * destroy value, and hands the rest to the adapter. The search listener rebuilds adapter.items
 * from that list, and onBackPressed restores the full list before a back press is allowed to close
 * the screen.
 */
package com.velrito.qchat.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.SearchBar2
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.messageManager

class ChatMediaFileActivity : BaseActivity() {
    companion object {
        private const val KEY_ID = "id"

        fun jumpActivity(context: Activity,id:String){
            val intent = Intent(context,ChatMediaFileActivity::class.java)
            intent.putExtra(KEY_ID,id)
            context.startActivity(intent)
        }
    }

    private lateinit var sessionId:String
    private lateinit var messages:MutableList<MessageModel>

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_ID,sessionId)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restored state wins over the intent. A null or empty id ends the activity before the
        // content view is set.
        val id = if (savedInstanceState != null) savedInstanceState.getString(KEY_ID) else intent.getStringExtra(KEY_ID)

        if (id.isNullOrEmpty()){
            finish()
            return
        }

        sessionId = id

        setContentView(R.layout.activity_chat_media_file)

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener{
            override fun onTitleLeftClick(v: View) {
                onBackPressed()
            }

        })

        // message types 1 (image) and 2 (video)
        messages = messageManager.getHistoryMessages(sessionId, Long.MAX_VALUE, Int.MAX_VALUE,listOf(1,2))

        // Matches are collected first and removed afterwards, because removing from messages
        // inside its own forEach would change the list while it is being iterated.
        val removeList = mutableListOf<MessageModel>()

        messages.forEach {
            if (it.urgent || it.destroy > 0){
                removeList.add(it)
            }
        }

        if (!removeList.isEmpty()){
            messages.removeAll(removeList)
        }

        // The empty placeholder is toggled here, and again after each search and back press, each
        // time based on the list being shown.
        if (messages.isEmpty()){
            findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
        }else{
            findViewById<View>(R.id.empty_layout).visibility = View.GONE
        }

        adapter.reset(messages)

        findViewById<RecyclerView>(R.id.list).adapter = adapter

        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)

        findViewById<SearchBar2>(R.id.search_bar).setOnSearchListener(object : SearchBar2.OnSearchListener{
            override fun onSearch(keywords: String) {
                // searchText is set before the rows change; onBackPressed treats a non-empty value
                // as a sign that a search is active.
                adapter.searchText = keywords
                adapter.clear()
                messages.forEach { model ->
                    var name:String? = null
                    if (model.type == 2){
                        name = model.media.video.cellUri
                    }else if (model.type == 1){
                        name = model.media.image.cellUri
                    }
                    name?.let {
                        // Only the part after the last '/' is searched. For "/a/b/photo.jpg" with
                        // keywords "pho", the substring is "photo.jpg" and it matches. With no
                        // '/', lastIndexOf gives -1, so the whole string is used. Empty keywords
                        // match every named item, and messages of other types have no name and
                        // never match.
                        val substring = it.substring(it.lastIndexOf('/')+1)
                        if (substring.indexOf(keywords) >= 0){
                            adapter.add(model)
                        }
                    }
                }
                if (adapter.items.isEmpty()){
                    findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                }else {
                    findViewById<View>(R.id.empty_layout).visibility = View.GONE
                }
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Created when the activity object is constructed, so it already exists when onCreate calls
     * reset on it.
     */
    private val adapter = ChatMediaFileAdapter()

    override fun onBackPressed() {
        // The first back press after a search clears it and shows every filtered message again;
        // only a back press with no search text leaves the screen.
        if (adapter.searchText.isNotEmpty()){
            adapter.searchText = ""
            adapter.reset(messages)
            if (messages.isEmpty()){
                findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
            }else {
                findViewById<View>(R.id.empty_layout).visibility = View.GONE
            }
        }else{
            super.onBackPressed()
        }
    }
}

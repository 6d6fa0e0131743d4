/*
 * Lists the user's friends, leaving out those privacyManager marks private, grouped by label
 * letter. A search bar filters the list, an alphabet side bar jumps to a group, and a floating
 * group header follows the scroll position. initData rebuilds the shared data and labelSet lists
 * on a background thread, then passes them to the adapter and side bar on the UI thread; holders
 * read the same data list. Holding a row's microphone goes through onMicroLongClick and
 * toggleRecorder to show or stop the voice popup. Tapping the microphone opens a reply dialog, and
 * tapping the row opens chat.
 */
package com.velrito.qchat.friend.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.setOnPressStateChangeListener
import com.velrito.qchat.component.SearchBar2
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.FriendModelImpl
import com.velrito.qchat.friend.FriendSessionAdapter
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.voice.PopupRecordVoiceBean
import com.velrito.qchat.voice.ui.VoicePopupWindow
import com.velrito.qchat.voice.ui.VoiceReplyDialog
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.activity_to_chat.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ToChatActivity: AppCompatActivity(),FriendSessionAdapter.MicroClickListener,SearchBar2.OnSearchListener {
    override fun onSearch(keyWord: String) {
        // The keyword is upper-cased before matching, so typing "ab" keeps friends whose searchStr
        // contains "AB"; a blank keyword restores the full list.
        if (keyWord.isNotBlank()){
            initData { f-> f.searchStr.contains(keyWord.toUpperCase())}
        }else{
            initData { true }
        }
    }
    /**
     * Read by the list's layout manager; it is false while a microphone is held so the list cannot
     * scroll during recording.
     */
    var canScroll = true
    override fun onMicroClick(position: Int, view: View?) {

    }

    override fun onMicroLongClick(position: Int, view: View?, isPress: Boolean) {
        // A press sets this false and a release sets it back to true.
        canScroll = !isPress
        toggleRecorder(view, PopupRecordVoiceBean.newInstance(friendManager.getFriend((adapter.getItem(position) as FriendModel).id)),isPress)
    }

    /**
     * Built on first use, after layout, so the list's measured width is known; a 1080 px wide list
     * gives an 810 px popup.
     */
    private val popup: VoicePopupWindow by lazy {
        findViewById<RecyclerView>(R.id.list).let {
            VoicePopupWindow(this, (it.measuredWidth * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun toggleRecorder(view: View?, model: PopupRecordVoiceBean, press: Boolean) {
        // When permission is missing, the request is made and the method returns, so the press
        // that triggered it never starts recording even if the user grants it; the next press
        // will.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            //没有录音权限时先申请，被拒绝则弹出提示
            RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe { aBoolean ->
                if (!aBoolean) {
                    alert("请打开录音权限","提示"){
                        positiveButton("确定"){
                            it.dismiss()
                        }
                    }.apply { isCancelable = false }.show()
                }
            }

            return
        }
        doToggleRecorder(view, model,press)
    }

        private fun doToggleRecorder(view: View?, model: PopupRecordVoiceBean, press: Boolean) {
            // A press loads the friend into the popup and anchors it to the pressed view; a
            // release only stops the popup.
            if (press){
                popup.model = model
                popup.show(view)
            }
            else {
                popup.stop()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_to_chat)
        // initView must run first because initData calls the lateinit adapter that initView
        // assigns.
        initView()
        initData{true}
    }

    private fun initView(){
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                super.onTitleLeftClick(v)
                finish()
            }

            override fun onTitleRightClick(v: View) {
                super.onTitleRightClick(v)
            }

            override fun onTitleOverflowClick(v: View) {
                super.onTitleOverflowClick(v)
            }
        })
        adapter = ToChatAdapter()
        // Vertical scrolling is allowed only while canScroll is true and the default manager would
        // scroll.
        list.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return canScroll && super.canScrollVertically()
            }
        }
        search_bar.setOnSearchListener(this)
        adapter.onMicroLongClickListener = this
        list.adapter = adapter
        // The side bar scrolls to the first row whose label equals the letter; if no row matches,
        // position stays 0 and the list jumps to the top.
        slide.setSliding { letter ->
            var position = 0
            for (index in 0 until adapter.itemCount) {
                if (letter == adapter.getItem(index).label) {
                    position = index
                    break
                }
            }
            val lay = list.layoutManager as LinearLayoutManager
            lay.scrollToPositionWithOffset(position,0)
        }
        // first tracks the first visible position, last is the floating label's resting top, and
        // height is its height; all are shared between the two scroll callbacks.
        var first = 0
        var last = 0
        var height = 0
        var flag = false
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the first scroll-state change measures the floating label, because it is
                // laid out by then; until then height is 0.
                if(!flag){
                    height = findViewById<TextView>(R.id.label).height
                    last = findViewById<TextView>(R.id.label).top
                    flag = true

                }

            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A list of 0 or 1 rows has no next item to compare, so the push effect is
                // skipped.
                if (list.adapter!!.itemCount <= 1) {
                    return
                }
                //得到第一个可见item的下一个item的view
                val lastChildView = list.layoutManager!!.findViewByPosition(first + 1)
                // Pushing only applies when the row after the first visible one starts a new
                // group.
                val flag = first + 1 < adapter.items.size && adapter.items[first].label != adapter.items[first + 1].label
                if (lastChildView != null && flag) {
                    val label = findViewById<TextView>(R.id.label)
                    val lastFlagView = lastChildView.top - height
                    //下一组的item顶到悬浮标签时把标签往上推
                    if (lastChildView.top < height) {
                        // The label moves up by the overlap; with height 60 and next row top 40,
                        // lastFlagView is -20 and the label sits 20 px above its rest position.
                        label.y = (lastFlagView + last).toFloat()
                    } else {
                        label.y = last.toFloat()
                    }
                }
                //判断第一个可见item是否发生了变化
                if (first != (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()) {
                    first = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    val label = findViewById<TextView>(R.id.label)
                    label.y = last.toFloat()
                    label.text = adapter.items[first].label.toString()
                }


            }
        })
    }


    /**
     * Holds the filtered friends sorted by label. Holders index into it by position, so it must
     * stay in the same order as the adapter's items.
     */
    private var data:MutableList<FriendModelImpl> = mutableListOf()
    /**
     * Holds the distinct labels of the current rows and feeds the side bar's letters.
     */
    private var labelSet:MutableSet<Char> = mutableSetOf()
    private var dataVersion = 0
    private fun initData(block:(FriendModel) -> Boolean){
        // The adapter is emptied at once on the UI thread; the rebuilt rows arrive later from the
        // background block.
        adapter.clear()
        val version = ++dataVersion
        doAsync {
            val newData = mutableListOf<FriendModelImpl>()
            val newLabels = mutableSetOf<Char>()
            friendManager.allFriends.filter { block(it)&& !privacyManager.isPrivacy(it) }.map { FriendModelImpl(it) }.toMutableList().run {
                newData.addAll(this)
                newLabels.addAll(this.map { it.label })
                // sortBy is stable, so friends with the same label keep the order allFriends
                // returned them in.
                newData.sortBy {it.label}
            }
            uiThread {
                if (version != dataVersion) return@uiThread
                data = newData
                labelSet = newLabels
                adapter.addAll(data)
                slide.setLetters(labelSet.sorted().toMutableList())
                // With an empty result the floating header is hidden; otherwise it starts on the
                // first row's label.
                if (data.size>0){
                    label.text = data[0].label.toString()
                    label.visibility = View.VISIBLE
                }
                else{
                    label.visibility = View.GONE
                }
            }
        }
    }
    private lateinit var adapter: ToChatAdapter
    inner class ToChatAdapter: BaseAdapter<FriendModelImpl, ToChatAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(layoutInflater.inflate(R.layout.item_list_to_chat,null))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(position)
        }
        var onMicroLongClickListener: FriendSessionAdapter.MicroClickListener? = null
        inner class Holder(itemView :View): RecyclerView.ViewHolder(itemView) {
            private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
            private val label = itemView.findViewById<TextView>(R.id.label)
            private val name = itemView.findViewById<TextView>(R.id.name)
            private val microphone = itemView.findViewById<ImageView>(R.id.microphone)
            fun bind(position: Int){
                val user = data[position]
                avatar.loadForAvatar(user.avatar)
                name.text = user.displayName
                label.text = user.label.toString()
                // A row shows its header only when it starts a group: labels A, A, B show, hide,
                // show.
                if (adapterPosition != 0 && user.label == getItem(adapterPosition - 1).label) {
                    label.visibility = View.GONE
                } else {
                    label.visibility=View.VISIBLE
                }
            }

            init {
                microphone.setOnPressStateChangeListener { state ->
                    when (state) {
                        // For state 0, onMicroClick is called (it does nothing in this activity),
                        // then the friend's session is loaded by id and a VoiceReplyDialog is
                        // shown with the "microphone" tag.
                        0 -> {
                            onMicroLongClickListener.run { this?.onMicroClick(adapterPosition, microphone) }
                            (getItem(adapterPosition) as FriendModel).apply {
                                FriendLoader().load(id) { toSession ->

                                    VoiceReplyDialog.newInstance(toSession.avatar, toSession.displayName, 2, toSession.id).apply {
                                        show((microphone.context as FragmentActivity).supportFragmentManager, "microphone")
                                    }
                                }
                            }

                        }
                        // States 1 and 2 pass true and false to onMicroLongClick. The activity
                        // uses them to freeze scrolling and to start or stop the voice popup.
                        1 -> {
                            onMicroLongClickListener?.onMicroLongClick(adapterPosition, microphone,true)
                        }
                        2 -> {
                            onMicroLongClickListener?.onMicroLongClick(adapterPosition, microphone, false)
                        }
                    }
                }
                itemView.setOnClickListener {
                    // Opens chat with the id taken from data at the clicked row's adapter
                    // position.
                    ChatActivity.launch(this@ToChatActivity,data[adapterPosition].id)
                }

            }
        }
    }
}

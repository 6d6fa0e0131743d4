/*
 * Shows the phone's contacts as an invite list, split into letter sections, with a floating
 * section header and a side letter bar. Reading contacts needs the READ_CONTACTS permission; they
 * are then loaded off the main thread and sent to the friends-info API. The API reply marks which
 * contacts are registered. Contacts who are already friends, and the user's own number, are
 * dropped before the list is shown. The `contacts` field holds the list that search filters and
 * that is restored when search ends. `InviteAdapter.searching` tells the scroll listener and row
 * binding to ignore sections while search is active.
 */
package com.velrito.qchat.friend

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.camera.capture.CaptureActivity
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.formatMobile
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.ListDialog
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.SlideBar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.contact.ContactModel
import com.velrito.qchat.friend.contact.ContactProvider
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.share.ShareManager
import com.velrito.qchat.manager.share.SharePlatform
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.getFriendsInfo
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.Disposable

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.email
import org.jetbrains.anko.sendSMS
import org.jetbrains.anko.uiThread

/**
 * `onCreate` wires the views and starts `loadContacts`, which then drives `getUsersInfo` and
 * `showContacts` in that order.
 */
class InviteActivity: BaseActivity(), TitleBar.OnTitleButtonClickListener, SearchBar.OnSearchListener {

    /**
     * Holds the pending friends-info request so `onDestroy` can dispose it.
     */
    private var disposable: Disposable? = null
    private lateinit var adapter: InviteAdapter
    private lateinit var rxPermissions: RxPermissions
    private lateinit var linearMgr: LinearLayoutManager

    /**
     * Filled on a background thread in `loadContacts` and replaced in `getUsersInfo`. The search
     * callbacks read it, so they assume loading has already finished.
     */
    private var contacts: List<ContactModel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        rxPermissions = RxPermissions(this)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(this)
        findViewById<SearchBar>(R.id.search_bar).setOnSearchListener(this, true)
        linearMgr = LinearLayoutManager(this)
        // Starts in non-search mode, so rows draw their section labels.
        adapter = InviteAdapter(false)
        findViewById<android.support.v7.widget.RecyclerView>(R.id.list).run {
            layoutManager = linearMgr
            // Item animations are off, which keeps row `top` values steady while the floating
            // label is being positioned.
            itemAnimator = null
            adapter = this@InviteActivity.adapter
        }
        // State shared by the scroll callbacks below. `first` is the last seen first-visible
        // position. The label geometry is captured once, on the first scroll-state change.
        var topLabelHeight = 0
        var topLabelTop = 0
        var first = 0
        var measured = false
        // Keeps the floating section label pinned and pushes it up when the next section reaches it
        findViewById<android.support.v7.widget.RecyclerView>(R.id.list).addOnScrollListener(object : android.support.v7.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: android.support.v7.widget.RecyclerView, dx: Int, dy: Int) {
                // While searching, the floating label and slide bar are hidden, so scrolling makes
                // no label changes.
                if (adapter.searching) return
                val next = linearMgr.findViewByPosition(first + 1)
                // The pushing effect applies only when the row after the first visible one starts
                // a new section.
                if (first + 1 < adapter.items.size) {
                    val newLabel = adapter.items[first] as ContactModel
                    val nextLabel = adapter.items[first + 1] as ContactModel
                    val bool = newLabel.label != nextLabel.label
                    if (next != null && bool) {
                        // Moves the floating label up by the amount the next header overlaps it.
                        // Example: label height 40 at top 100, next row top 25, gives y = 25 + 100
                        // − 40 = 85, which is 15px higher.
                        if (next.top < topLabelHeight) findViewById<TextView>(R.id.label).y = (next.top + topLabelTop - topLabelHeight).toFloat()
                        else findViewById<TextView>(R.id.label).y = topLabelTop.toFloat()
                    }
                }
                // When the first visible row changes, the label snaps back to its resting y and
                // takes that row's section text.
                if (first != linearMgr.findFirstVisibleItemPosition()) {
                    first = linearMgr.findFirstVisibleItemPosition()
                    findViewById<TextView>(R.id.label).y = topLabelTop.toFloat()
                    setLabelText(findViewById<TextView>(R.id.label), adapter.items[first] as ContactModel)
                }
            }

            override fun onScrollStateChanged(recyclerView: android.support.v7.widget.RecyclerView, newState: Int) {
                if (adapter.searching) return
                // Measured lazily, because the label has its laid-out size only after layout.
                // Until then `topLabelHeight` is 0, so no push happens.
                if (!measured) {
                    topLabelHeight = findViewById<TextView>(R.id.label).height
                    topLabelTop = findViewById<TextView>(R.id.label).top
                    measured = true
                }
            }
        })
        loadContacts()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the API callback from touching views after the activity is gone.
        disposable?.dispose()
    }

    override fun onTitleLeftClick(v: View) {
        finish()
    }

    override fun onTitleOverflowClick(v: View) {
        super.onTitleOverflowClick(v)
    }


    override fun onTitleRightClick(v: View) {
        launchCapture()
    }

    /**
     * Entering search clears the list and hides the section label and slide bar. Results then
     * arrive through `onSearch`.
     */
    override fun onSearchStart() {
        adapter.clear()
        adapter.setSearch(true)
        findViewById<TextView>(R.id.label).visibility = View.GONE
        findViewById<SlideBar>(R.id.slide).visibility = View.GONE
    }

    /**
     * Clears before `showContacts`, because `addAll` appends to what is already in the list.
     */
    override fun onSearchStop() {
        adapter.clear()
        adapter.setSearch(false)
        showContacts(contacts)
    }

    /**
     * Plain substring match on either the number or the display name, with case kept. An empty
     * result shows the empty view through `reset`.
     */
    override fun onSearch(keywords: String) {
        adapter.reset(contacts.filter { it.number.contains(keywords) || it.displayName.contains(keywords) })
    }


    @SuppressLint("CheckResult")
    private fun loadContacts() {
        // If permission is denied, a non-cancelable dialog ends the activity. If no contacts are
        // found, nothing further is loaded.
        rxPermissions.request(android.Manifest.permission.READ_CONTACTS).subscribe { aBoolean ->
            if (aBoolean!!) {
                doAsync {
                    contacts = ContactProvider().loadContacts()
                    // `getUsersInfo` touches views, so it is posted to the UI thread with a
                    // mutable copy of the list.
                    if (contacts.isNotEmpty()) {
                        uiThread {
                            getUsersInfo(contacts.toMutableList())
                        }
                    }
                }
            } else {
                val builder = alert("请打开读取联系人权限", "提示") {
                    positiveButton("确定") {
                        finish()
                    }
                }
                builder.isCancelable = false
                builder.show()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun launchCapture() {
        rxPermissions.request(android.Manifest.permission.CAMERA).subscribe { aBoolean ->
            if (aBoolean!!) startActivity(Intent(this, CaptureActivity::class.java))
            else alert("请打开相机权限", "提示") {
                positiveButton("确定") {}
            }.show()
        }
    }

    /**
     * Keys each contact by phone number, so the returned user ids, which are matched as numbers,
     * map back to contacts. If two contacts share a number, only the last one in the list is kept
     * in the map.
     */
    fun getUsersInfo(contacts: List<ContactModel>) {
        showProgress("正在获取好友信息...")
        val phones = contacts.map { it.number }
        val hashMap: LinkedHashMap<String, ContactModel> = LinkedHashMap()
        for (contact in contacts) {
            hashMap[contact.number] = contact
        }
        // The `1` is passed through to `getFriendsInfo` as given.
        disposable = ApiHelper.INSTANCE.getFriendsInfo(phones, 1) { result, users ->
            if (result == ApiResult.SUCCESSFUL) {
                doAsync {
                    if (users!= null && users.isNotEmpty())  {
                        for (user in users) {
                            // A registered contact gets label char 0, which sorts before every
                            // letter. Registered users therefore form the first section after
                            // `sortedBy`.
                            hashMap[user.id]?.let {
                                it.registered = true
                                it.label = 0.toChar()
                                it.avatar = user.avatar
                            }
                        }
                        val account = accountManager.currentAccount
                        // When there is no current account, a fixed placeholder string stands in,
                        // so no real number is excluded as the user's own.
                        val phone = account?.let { account.phone } ?: "error"
                        val newContacts = friendManager.allFriends
                        val ids: List<String?> = newContacts.map { it.id }
                        // Drops existing friends, whose ids are compared to contact numbers, and
                        // the user's own number. Then it sorts by section label.
                        val data = contacts.filter { !ids.contains(it.number) && it.number != phone }.sortedBy { it.label }
                        friendManager.updateFriendsInfo(users)
                        // Replaced only when users came back. Otherwise the activity keeps the
                        // list as loaded, unsorted, with nobody marked registered.
                        this@InviteActivity.contacts = data
                    }
                    uiThread {
                        showContacts(this@InviteActivity.contacts)
                        dismissProgress()
                    }
                }
            } else {
                // On failure, the unannotated list passed in is shown as it is.
                showContacts(contacts)
                dismissProgress()
            }

        }
    }

    /**
     * An empty list leaves the floating label and slide bar in whatever state they had before.
     */
    fun showContacts(contacts: List<ContactModel>) {
        if (contacts.isNotEmpty()) {
            adapter.addAll(contacts)
            setLabelText(findViewById<TextView>(R.id.label), contacts[0])
            findViewById<TextView>(R.id.label).visibility = View.VISIBLE
            setupSlide(contacts)
        }
    }


    /**
     * Collects distinct labels in order of first appearance, which after sorting means section
     * order. Picking a letter scrolls to the first row with that label, or to row 0 if none has
     * it.
     */
    private fun setupSlide(contacts: List<ContactModel>) {
        val labels = ArrayList<Char>()
        for (contact in contacts) {
            val label = contact.label
            if (!labels.contains(label)) labels.add(label)
        }
        findViewById<SlideBar>(R.id.slide).visibility = View.VISIBLE
        findViewById<SlideBar>(R.id.slide).setLetters(labels)
        findViewById<SlideBar>(R.id.slide).setSliding {
            var position = 0
            for (i in 0 until adapter.itemCount) {
                if (it == (adapter.getItem(i) as ContactModel).label) {
                    position = i
                    break
                }
            }
            linearMgr.scrollToPositionWithOffset(position, 0)
        }
    }

    /**
     * Picks a contact's label text: when the label is the NUL character it shows fixed text at
     * 15sp, otherwise it shows the label character at 18sp.
     */
    internal fun setLabelText(v: TextView, contact: ContactModel) {
        if (contact.label == '\u0000') {
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            v.text = "已注册用户"
        } else {
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            v.text = contact.label.toString()
        }
    }

    /**
     * `searching` is read both by row binding and by the activity's scroll listener. `reset` and
     * `addAll` also toggle the activity's empty-state view from the resulting item count.
     */
    inner class InviteAdapter(var searching: Boolean) : BaseAdapter<Any, InviteAdapter.InviteHolder>() {

        /**
         * Button fill for registered contacts, against a light fill for contacts not yet
         * registered.
         */
        private val registeredColor = Color.parseColor("#fee204")
        private val unregisteredColor = Color.parseColor("#f5f7f7")

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_invite, parent, false)
            return InviteHolder(view)
        }

        override fun onBindViewHolder(holder: InviteHolder, position: Int) {
            holder.bind(getItem(position) as ContactModel)
        }

        fun setSearch(boolean: Boolean) {
            searching = boolean
            notifyDataSetChanged()
        }

        override fun reset(collection: Collection<Any>) {
            super.reset(collection)
            if (items.isEmpty())
                findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
            else findViewById<TextView>(R.id.empty).visibility = View.GONE
        }

        override fun addAll(collection: Collection<Any>) {
            super.addAll(collection)
            if (items.isEmpty())
                findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
            else findViewById<TextView>(R.id.empty).visibility = View.GONE
        }

        inner class InviteHolder(itemView: View) : android.support.v7.widget.RecyclerView.ViewHolder(itemView) {

            private val avatar: ImageView = itemView.findViewById(R.id.avatar)
            private val name: TextView = itemView.findViewById(R.id.name)
            private val label: TextView = itemView.findViewById(R.id.label)
            private val number: TextView = itemView.findViewById(R.id.number)
            private val invite: LargeButton = itemView.findViewById(R.id.invite)

            /**
             * The click handler is set once per holder and reads the item at click time, so it
             * follows recycling.
             */
            init {
                invite.setOnClickListener {view ->
                    val contact = getItem(adapterPosition) as ContactModel
                    if (contact.registered)
                        InviteDetailActivity.launch(view.context, contact.number)
                    else {
                        // Registered contacts open the detail screen instead. For others, the
                        // dialog's option index decides the channel.
                        val dialog = ListDialog.newInstance("选择邀请方式", arrayListOf("短信","电子邮件", "微信", "QQ"))
                        dialog.listener = object : ListDialog.OnItemSelectListener<String> {
                            override fun onItemSelect(data: String, which: Int) {
                                // Index 0 sends an SMS to the contact. Index 1 opens an email with
                                // an empty address. Indexes 2 and 3 share the app through the
                                // chosen platform.
                                when(which) {
                                    0 -> view.context.sendSMS(contact.number, "Hi，${contact.displayName}，诚邀您成为我的好友")
                                    1 -> view.context.email("")
                                    2 -> ShareManager(this@InviteActivity).shareApp(SharePlatform.WECHAT)
                                    3 -> ShareManager(this@InviteActivity).shareApp(SharePlatform.QQ)
                                    else -> {}
                                }
                            }
                        }
                        dialog.show(this@InviteActivity.supportFragmentManager, ListDialog::class.java.name)
                    }
                }
            }

            fun bind(contact: ContactModel) {
                avatar.loadForAvatar(contact.avatar, R.mipmap.ic_invite_default_avatar)
                name.text = contact.displayName
                number.text = contact.number.formatMobile()
                // A label is shown only on the first row of a section, which is a row whose
                // previous item has a different label. All labels are hidden while searching.
                if (searching || (adapterPosition != 0 && contact.label == (getItem(adapterPosition - 1) as ContactModel).label)) {
                    label.visibility = View.GONE
                }
                else {
                    setLabelText(label, contact)
                    label.visibility = View.VISIBLE
                }
                invite.setNormalColor(if (contact.registered) registeredColor else unregisteredColor)
            }
        }
    }
}

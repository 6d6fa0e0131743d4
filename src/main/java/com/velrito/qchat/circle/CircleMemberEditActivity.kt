/*
 * Lets the user pick members of one circle, either to invite them or to remove them. Invite
 * candidates are friends who are not yet in the circle and are not its creator; removal candidates
 * are the current members, minus the signed-in account's phone. onCreate reads the circle id and
 * mode from the intent that launch builds, fills the adapter from the circle manager, and wires up
 * search and the confirm button. The adapter keeps selected ids apart from the rows it shows and
 * calls back on every toggle, so confirm is enabled only while something is selected. Confirm
 * either opens the invite screen for a result or asks the circle manager to delete the chosen
 * members.
 */
package com.velrito.qchat.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.SearchBar2
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.friend.InviteSendingActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import kotlinx.android.synthetic.main.activity_circle_member_edit.*

class CircleMemberEditActivity : BaseActivity() {

    // Circle being edited. It is read from the intent before anything else in onCreate needs it.
    private lateinit var circleId: String
    // True means add (invite) mode and false means delete mode. It picks the title, the candidate
    // list and the confirm action.
    private var addMember = false
    private lateinit var adapter: MemberEditAdapter
    // Full candidate id list, computed once in onCreate. Search always filters this list rather
    // than the adapter's current rows, so a later search can widen the results again. It stays
    // null when the circle is not found, and then search does nothing.
    private var members: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_member_edit)

        val intent = intent
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID)
        addMember = intent.getBooleanExtra(EXTRA_ADD_MEMBER, false)

        title_bar.setTitle(if (addMember) "添加成员" else "删除成员")
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        search_bar.setOnSearchListener(object : SearchBar2.OnSearchListener {
            override fun onSearch(keywords: String) {
                // Keeps members whose id or name contains the keywords. An empty keyword matches
                // everyone and restores the full list. For example, ids ["a1","b2"] with keyword
                // "b" leaves ["b2"].
                val users = members?.map { friendManager.getFriend(it) }?.filter { user -> user.id.contains(keywords) || user.name.contains(keywords) }?.map { user -> user.id }
                if (users != null)
                    adapter.reset(users)
            }

        })

        // The adapter is built before the list and members are set up, since both use it. Its
        // callback runs after each row tap changes the selection.
        adapter = MemberEditAdapter {
            confirm.isEnabled = adapter.selectedMembers.isNotEmpty()
        }
        list.run {
            layoutManager = LinearLayoutManager(this@CircleMemberEditActivity)
            itemAnimator = null
            adapter = this@CircleMemberEditActivity.adapter
        }
        val circle = circleManager.getCircle(circleId)
        if (circle != null) {
            members = if (addMember) {
                // Add mode: every friend id that is neither already a member nor the circle's
                // creator.
                friendManager.allFriends.map { it.id }.filter { id -> !circle.members.contains(id) && circle.creator != id }
            } else {
                // Delete mode drops the member id equal to the signed-in account's phone. With no
                // current account, a fixed placeholder string is compared instead.
                val phone = accountManager.currentAccount?.phone ?: "error"
                circle.members.filter { phone != it }
            }

            members?.let {
                adapter.addAll(it)
            }
        }

        // Starts disabled because nothing is selected yet. Only the adapter callback turns it back
        // on.
        confirm.isEnabled = false
        confirm.setOnClickListener {
            if (addMember) {
                inviteMember(adapter.selectedMembers, adapter.selectedNames)
            } else {
                deleteMember(adapter.selectedMembers)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // An OK result from the invite screen closes this screen. Any other result keeps the
            // current selection for another try.
            REQUEST_CODE_INVITE_MEMBER -> if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }

    // The ids go with their joined display names, kind 1 and the circle id. The result comes back
    // through onActivityResult.
    private fun inviteMember(members: ArrayList<String>, names: String) {
        val i = Intent(this, InviteSendingActivity::class.java)
                .putExtra("kind", 1)
                .putStringArrayListExtra("ids", members)
                .putExtra("names", names)
                .putExtra("circle_id", circleId)
        startActivityForResult(i, REQUEST_CODE_INVITE_MEMBER)
    }

    // The circle is looked up again at confirm time. If it is gone, nothing happens and no
    // progress is shown.
    private fun deleteMember(members: List<String>) {
        val circle = circleManager.getCircle(circleId)
        if (circle != null) {
            showProgress("正在处理...")
            // The callback first hides the progress, then closes on success. On failure it shows
            // the returned message, or a default text when the message is null.
            circleManager.deleteMembers(members, circle) { ok, msg ->
                dismissProgress()
                if (ok) {
                    finish()
                } else {
                    Toast.makeText(this@CircleMemberEditActivity, msg ?: "删除成员失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Rows are member id strings. The selection is held by id in selectedMembers, so it survives
    // the resets that search performs.
    inner class MemberEditAdapter(val checkChanged: () -> Unit) : BaseAdapter<Any, MemberEditAdapter.ViewHolder>() {
        val selectedMembers = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_circle_member_edit, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position) as String)
        }

        /**
         * After the rows are replaced or appended, the empty view is shown or hidden to match the
         * new row count.
         */
        override fun reset(collection: Collection<Any>) {
            super.reset(collection)
            toggleDataEmptyLayout()
        }

        override fun addAll(collection: Collection<Any>) {
            super.addAll(collection)
            toggleDataEmptyLayout()
        }

        private fun toggleDataEmptyLayout() {
            if (items.isEmpty()) {
                empty.visibility = View.VISIBLE
            } else {
                empty.visibility = View.GONE
            }
        }

        // Display names of the selected members, joined by "、"
        val selectedNames : String
            get(){
                val sbr = StringBuilder()
                for (m in selectedMembers) {
                    sbr.append(friendManager.getFriend(m).displayName)
                    sbr.append("、")
                }
                // Removes the separator appended after the last name, so "A、B、" becomes "A、B".
                sbr.deleteCharAt(sbr.length - 1)
                return sbr.toString()
            }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    // Toggles the tapped row's id in the selection, notifies the activity, then
                    // rebinds only that row so its check mark updates.
                    val id = getItem(adapterPosition) as String
                    if (selectedMembers.contains(id)) {
                        selectedMembers.remove(id)
                    } else {
                        selectedMembers.add(id)
                    }
                    checkChanged()
                    notifyItemChanged(adapterPosition)
                }
            }

            private val check: View = itemView.findViewById(R.id.check)
            val avatar: ImageView = itemView.findViewById(R.id.avatar)
            val name: TextView = itemView.findViewById(R.id.name)

            fun bind(member: String) {
                // Avatar and name are filled from FriendLoader's callback. The check state is set
                // directly from the selection.
                FriendLoader().load(member) { friend ->
                    avatar.loadForAvatar(friend.avatar)
                    name.text = friend.displayName
                }
                check.isSelected = selectedMembers.contains(member)
            }
        }
    }

    companion object {

        private const val REQUEST_CODE_INVITE_MEMBER = 10086
        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
        private const val EXTRA_ADD_MEMBER = "extra_add_member"

        /**
         * Entry point that puts in the extras onCreate reads: the circle id and the add/delete
         * mode.
         */
        fun launch(context: Context, circleId: String, addMember: Boolean) {
            val i = Intent(context, CircleMemberEditActivity::class.java)
                    .putExtra(EXTRA_CIRCLE_ID, circleId)
                    .putExtra(EXTRA_ADD_MEMBER, addMember)
            context.startActivity(i)
        }
    }
}

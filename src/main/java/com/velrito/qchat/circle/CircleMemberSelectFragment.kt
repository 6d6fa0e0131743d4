/*
 * Lists the members of one circle, minus the current account, and lets the user pick one. onCreate
 * reads the action, circle id and title from the arguments set by newInstance. onViewCreated fills
 * the list, and the SearchBar callbacks swap which ids the adapter shows. Tapping a row posts an
 * Event on the default EventBus and pops this fragment off the back stack.
 */
package com.velrito.qchat.circle

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.requireView
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import org.greenrobot.eventbus.EventBus

class CircleMemberSelectFragment : Fragment(), SearchBar.OnSearchListener {

    private var action = ""
    private var circleId = ""
    private var title = ""
    /**
     * Full member list, kept so the list can be restored when a search stops; search results live
     * only in the adapter.
     */
    private var members: MutableList<String> = arrayListOf()

    private lateinit var adapter: ManagerAdapter

    companion object {
        private const val ARGUMENT_EVENT_ACTION = "argument_event_action"
        private const val ARGUMENT_CIRCLE_ID = "argument_circle_id"
        private const val ARGUMENT_TITLE = "argument_title"
        const val TAG = "SingleSelectPhotoFragment"
        fun newInstance(action: String, circleId: String, title: String): CircleMemberSelectFragment {

            val fragment = CircleMemberSelectFragment()

            val arguments = Bundle()
            arguments.putString(ARGUMENT_EVENT_ACTION, action)
            arguments.putString(ARGUMENT_CIRCLE_ID, circleId)
            arguments.putString(ARGUMENT_TITLE, title)
            fragment.arguments = arguments

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! calls throw if the fragment was built without newInstance or an argument is
        // missing.
        action = arguments!!.getString(ARGUMENT_EVENT_ACTION)!!
        circleId = arguments!!.getString(ARGUMENT_CIRCLE_ID)!!
        title = arguments!!.getString(ARGUMENT_TITLE)!!

        // Created here so it exists before onViewCreated attaches and fills it; a row tap calls
        // selecting with that row's id.
        adapter = ManagerAdapter { member -> selecting(member) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_circle_member_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(R.id.title_bar).setTitle(title)
        requireView().findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                fragmentManager?.popBackStack()
            }
        })

        requireView().findViewById<SearchBar>(R.id.search_bar).setOnSearchListener(this)

        val list = requireView().findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.itemAnimator = null
        list.adapter = adapter

        // If the circle is not found, members stays empty and so does the list.
        val circle = circleManager.getCircle(circleId)
        if (circle != null) {
            // The creator goes first, then the member ids: creator A with members [B, C] gives [A,
            // B, C] before the own phone is removed.
            members = arrayListOf()
            members.add(circle.creator)
            members.addAll(circle.members)

            val currentAccount = accountManager.currentAccount
            // With no current account the fallback string is removed, which matches no member
            // unless one has that exact id.
            val phone = currentAccount?.phone ?: "error"
            members.remove(phone)
        }

        adapter.addAll(members)
    }

    override fun onSearchStart() {
        adapter.clear()
    }

    override fun onSearchStop() {
        adapter.reset(members)
    }

    override fun onSearch(keywords: String) {
        val friends = members.map {
            friendManager.getFriend(it)
        }

        val matchedFriends = friends.filter {
            // This is a case-sensitive substring match on id or name: "li" matches "Alice" but
            // "LI" does not, and empty keywords match everyone.
            it.id.contains(keywords) || it.name.contains(keywords)
        }

        adapter.reset(matchedFriends.map { it.id })
    }

    private fun selecting(member: String) {
        // Pairs the chosen id with the action given to newInstance, then closes this screen.
        EventBus.getDefault().post(Event(action, member))

        fragmentManager?.popBackStack()
    }
}

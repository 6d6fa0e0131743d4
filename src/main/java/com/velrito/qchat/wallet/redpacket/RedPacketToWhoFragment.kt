/*
 * Shows one list of red packet recipients, either friends or circles, chosen by the action string
 * stored in the fragment's arguments. After the view is created, the fragment reads the action,
 * subscribes to the EventBus, attaches the adapter and loads data on a background thread. Each
 * friend or circle is wrapped in a ModelWrapper, so the adapter shows one shape and a row tap
 * opens the matching red packet editor. List-change events reload the data only when they match
 * this fragment's action.
 */
package com.velrito.qchat.wallet.redpacket

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

class RedPacketToWhoFragment : Fragment() {

    /**
     * Refilled on the UI thread by initData from a list built off the main thread, then passed to
     * adapter.reset.
     */
    val data = mutableListOf<ModelWrapper>()

    private lateinit var adapter: Adapter
    private var action: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_red_packet_to_who, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments or no string the action is empty, and initData then takes its else
        // branch, so the fragment shows circles.
        this.action = arguments?.getString(ACTION_RED_PACKET_TO_WHO) ?: ""
        // Registered here and unregistered in onDestroyView, so events only reach the fragment
        // while its view, and the adapter set in initView, exist.
        EventBus.getDefault().register(this)
        initView()
        initData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(e: Event) {
        // Each event reloads only the fragment whose action it matches, so the friends page
        // ignores circle changes and the circle page ignores friend changes.
        when (e.action) {
            "event_friend_list_changed" -> {
                if (action == ACTION_RED_PACKET_TO_FRIEND) {
                    initData()
                }
            }
            "event_circle_list_changed" -> {
                if (action == ACTION_RED_PACKET_TO_CIRCLE) {
                    initData()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        this@RedPacketToWhoFragment.view!!.find<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        adapter = Adapter()
        this@RedPacketToWhoFragment.view!!.find<RecyclerView>(R.id.list).adapter = adapter
    }

    /**
     * Clears the list, rebuilds it from friendManager or circleManager depending on action, then
     * hands it to the adapter on the UI thread; every call reloads the full list.
     */
    private fun initData() = doAsync {
        val list = mutableListOf<ModelWrapper>()
        if (action == ACTION_RED_PACKET_TO_FRIEND) {
            val allFriends = friendManager.allFriends
            for (model in allFriends) {
                // Friends for which privacyManager.isPrivacy returns true are left out of the
                // list, so they cannot be picked as recipients.
                if (privacyManager.isPrivacy(model)) continue
                list.add(object : ModelWrapper {
                    // These getters read the model on each access, so a wrapper always shows the
                    // model's current id, name and avatar.
                    override val idStr: String
                        get() = model.id

                    override val displayNameStr: String
                        get() = model.displayName

                    override val avatarUrl: String
                        get() = model.avatar

                    override fun toEditRedPacket() {
                        RedPacketToFriendActivity.launch(this@RedPacketToWhoFragment.context, idStr)
                    }
                })
            }
        } else {
            val allCircles = circleManager.getAllCircles()
            for (model in allCircles) {
                list.add(object : ModelWrapper {
                    override val idStr: String
                        get() = model.id
                    override val displayNameStr: String
                        get() = model.name
                    override val avatarUrl: String
                        get() = model.avatar
                    override fun toEditRedPacket() {
                        RedPacketToCircleActivity.launch(this@RedPacketToWhoFragment.context, idStr)
                    }
                })
            }
        }
        uiThread {
            data.clear()
            data.addAll(list)
            adapter.reset(data)
        }
    }

    inner class Adapter : BaseAdapter<ModelWrapper, Adapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_red_envelop_to_who, null))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(position)
        }

        /**
         * The click listener is set once per holder and looks up the item through adapterPosition
         * when the click arrives, so a recycled holder opens the row it shows at that moment.
         */
        inner class Holder(itemView: View) :  RecyclerView.ViewHolder(itemView) {
            val avatar: RoundedImageView? = itemView?.find(R.id.avatar)
            val name = itemView?.find<TextView>(R.id.name)

            init {
                itemView?.setOnClickListener {
                    it!!.repeatClickLock()
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
                    // changing; the range check keeps getItem from being called with that value.
                    if (adapterPosition in 0..(itemCount - 1)) {
                        getItem(adapterPosition).toEditRedPacket()
                    }
                }
            }

            fun bind(position: Int) {
                getItem(position).apply {
                    name?.text = displayNameStr
                    avatar?.loadImage(avatarUrl)
                }
            }
        }
    }

    /**
     * Gives friends and circles one shape, so the adapter can bind and open an editor without
     * knowing which kind of model a row holds.
     */
    interface ModelWrapper {
        val idStr: String
        val displayNameStr: String
        val avatarUrl: String
        fun toEditRedPacket()
    }

    companion object {
        val ACTION_RED_PACKET_TO_FRIEND: String = "ACTION_RED_PACKET_TO_FRIEND"
        val ACTION_RED_PACKET_TO_CIRCLE: String = "ACTION_RED_PACKET_TO_CIRCLE"

        // Bundle key under which the action argument is stored
        private val ACTION_RED_PACKET_TO_WHO: String = "ACTION_RED_PACKET_TO_CIRCLE"

        /**
         * Stores the action in the fragment's arguments, so onViewCreated can read it back after
         * the framework recreates the fragment.
         */
        fun newInstance(action: String): RedPacketToWhoFragment {
            val fragment = RedPacketToWhoFragment()
            val bundle = Bundle()
            bundle.putString(ACTION_RED_PACKET_TO_WHO, action)
            fragment.arguments = bundle
            return fragment
        }
    }

}

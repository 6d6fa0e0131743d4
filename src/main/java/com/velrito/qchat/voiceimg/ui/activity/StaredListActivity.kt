/*
 * Shows a list of phone-number strings passed in through the launching Intent, with the number of
 * entries shown as a count. launch stores the list as an Intent extra, and onCreate reads it back
 * under the same key, hands it to StaredListAdapter and sets the count text from its size. Each
 * row looks up its friend record through FriendLoader to fill the avatar, name and note. Tapping
 * an avatar opens that friend through friendManager.
 */
package com.velrito.qchat.voiceimg.ui.activity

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
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.friendManager

class StaredListActivity : BaseActivity() {

    companion object {
        private const val EXTRA_STARED_USER = "extra_stared_user"
        /**
         * The ArrayList travels as a Serializable extra and is cast back in onCreate, so both
         * sides must use EXTRA_STARED_USER as the key.
         */
        fun launch(context: Context, avatars: ArrayList<String>) {
            val intent = Intent(context, StaredListActivity::class.java)
            intent.putExtra(EXTRA_STARED_USER, avatars)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stared_list)
        // This same list feeds both the adapter and the count text, so the number shown always
        // equals the rows added.
        val staredList = intent.getSerializableExtra(EXTRA_STARED_USER) as ArrayList<String>
        val adapter = StaredListAdapter()
        this@StaredListActivity.findViewById<RecyclerView>(R.id.stared_list_recycler).layoutManager = LinearLayoutManager(this)
        this@StaredListActivity.findViewById<RecyclerView>(R.id.stared_list_recycler).adapter = adapter
        // The items are the phone strings themselves; each row resolves its string to a friend
        // only when it is bound.
        adapter.addAll(staredList)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        findViewById<TextView>(R.id.count).text = staredList.size.toString()
    }

    inner class StaredListAdapter : BaseAdapter<String, StaredListAdapter.StaredListViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StaredListViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stared_list, parent, false)
            return StaredListViewHolder(view)
        }

        override fun onBindViewHolder(holder: StaredListViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        /**
         * Being an inner class lets the holder call the enclosing adapter's getItem to map a click
         * back to its row's phone.
         */
        inner class StaredListViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val avatar: ImageView = view.findViewById(R.id.avatar)
            val name: TextView = view.findViewById(R.id.name)
            val note: TextView = view.findViewById(R.id.note)

            init {
                avatar.setOnClickListener {
                    // adapterPosition is read when the click happens rather than at bind time, so
                    // a recycled holder opens the entry it currently shows.
                    friendManager.getFriend(getItem(adapterPosition)).launch(it.context)
                }
            }

            fun bind(phone: String) {
                // The views are filled inside the load callback, not directly in bind; when the
                // note is null or empty, a fixed placeholder text is shown instead.
                FriendLoader().load(phone) {
                    avatar.loadForAvatar(it.avatar)
                    name.text = it.displayName
                    note.text = if (it.note.isNullOrEmpty()) "暂无备注" else it.note
                }
            }
        }
    }
}

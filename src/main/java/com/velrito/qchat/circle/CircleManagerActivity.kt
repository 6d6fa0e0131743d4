/*
 * Shows a circle's managers in a five-column grid, opened through launch with a circle id that
 * survives recreation through the saved state bundle. onCreate looks the circle up, loads the
 * creator's avatar, builds the adapter and fills it through setupManagerList; if the circle is not
 * found, the screen closes. While alive it is registered on the default EventBus, and
 * circle-change events refill the grid on the main thread.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager

import kotlinx.android.synthetic.main.activity_circle_manager.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleManagerActivity : BaseActivity() {

    private lateinit var circleId: String

    private lateinit var adapter: CircleMemberAdapter

    companion object {
        private const val EXTRA_CIRCLE_ID = "circleId"

        fun launch(circleId: String, context: Context) {
            val intent = Intent(context, CircleManagerActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_manager)

        // The saved bundle is read first, so the id written by onSaveInstanceState is used after
        // recreation; on a fresh start it comes from the launch intent.
        circleId = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_CIRCLE_ID)
        } else {
            intent.getStringExtra(EXTRA_CIRCLE_ID)
        }

        // Registration happens before the circle lookup, so it is paired with the unregister in
        // onDestroy even when finish is called below.
        EventBus.getDefault().register(this)

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        val circle = circleManager.getCircle(circleId)
        if (circle != null) {

            FriendLoader().load(circle.creator) {
                creator_avatar.loadForAvatar(it.avatar)
            }

            // A grid click passes the adapter's flag to the edit screen along with this circle id.
            adapter = CircleMemberAdapter({ flag ->
                CircleManagerEditActivity.launch(this@CircleManagerActivity, circleId, flag)
            })

            list.layoutManager = GridLayoutManager(this, 5)
            val animator = list.itemAnimator!!
            // Item change animations run with zero duration, so refreshed cells update at once.
            animator.changeDuration = 0
            list.adapter = adapter


            setupManagerList(circle)
        } else {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString(EXTRA_CIRCLE_ID, circleId)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun setupManagerList(m: CircleModel) {
        // The managers are copied, so appending entries leaves the model's own list unchanged.
        val list = ArrayList(m.managers)

        // The creator gets extra entries to add and remove managers
        if (accountManager.currentAccount?.phone == m.creator) {
            // A creator with two managers gets a four-item list ending in "+" and "-"; other
            // accounts see only the managers.
            list.add("+")
            list.add("-")
        }

        adapter.reset(list)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Any event with this action refills the grid from this screen's circle, read again from
        // circleManager, so a change to another circle leaves the grid as it is.
        if (event.action == "event_circle_info_changed") {
            circleManager.getCircle(circleId)?.let { setupManagerList(it) }
        }
    }

}

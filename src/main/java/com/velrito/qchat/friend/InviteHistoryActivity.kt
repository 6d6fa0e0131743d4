/*
 * Hosts two pages of invite history in a ViewPager: invite type 0 behind the friend tab and type 1
 * behind the circle tab. Choosing a page, by swiping or by tapping its tab, slides the indicator
 * under that tab and sets that type's unread invite count in unreadCenter to zero. The red dot on
 * each tab mirrors unreadCenter's count for that type. The dots are drawn once during creation and
 * redrawn whenever an event_dot_changed event arrives on the main thread. Those events depend on
 * the EventBus registration made in onCreate and dropped in onDestroy.
 */
package com.velrito.qchat.friend

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.unreadCenter

import kotlinx.android.synthetic.main.activity_invite_history.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InviteHistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_history)
        supportFragmentManager?.let { fm ->
            pager.adapter = PageAdapter(fm)
            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // The indicator animates over 200 ms to the selected tab's x. Position 0 maps to
                // type 0, and every other position maps to type 1.
                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        indicator.animate().x(friend.x).setDuration(200L)
                        unreadCenter.setInvite(0, 0)
                    } else {
                        indicator.animate().x(circle.x).setDuration(200L)
                        unreadCenter.setInvite(1, 0)
                    }
                }
            })
        }
        (findViewById(R.id.title_bar) as TitleBar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        // Tapping a tab only changes currentItem, so the indicator move and the count reset happen
        // in onPageSelected.
        friend_invite.setOnClickListener {
            pager.currentItem = 0
        }
        circle_invite.setOnClickListener {
            pager.currentItem = 1
        }
        updateDots()
        EventBus.getDefault().register(this)
        // The pager starts on page 0 without calling onPageSelected, so the type 0 unread count is
        // cleared here by hand.
        unreadCenter.setInvite(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    inner class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Each page is a new InviteHistoryFragment. Any position other than 0 yields type 1.
            return InviteHistoryFragment.newInstance(if (position == 0) 0 else 1)
        }

        override fun getCount(): Int {
            return 2
        }
    }

    private fun updateDots() {
        val unreadCenter = unreadCenter
        // A dot is shown only for a count above zero. A count of zero or below hides it with GONE,
        // so it takes no space.
        friend_invite_dot.visibility = if (unreadCenter.getInvite(0) > 0) View.VISIBLE else View.GONE
        circle_invite_dot.visibility = if (unreadCenter.getInvite(1) > 0) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Actions other than event_dot_changed are ignored.
        when (event.action) {
            "event_dot_changed" -> {
                updateDots()
            }
        }
    }
}

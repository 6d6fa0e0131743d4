/*
 * Hosts a two-page picker for who receives a red packet: page 0 lists friends and page 1 lists
 * circles, each page being a RedPacketToWhoFragment built with the matching action. onCreate fills
 * the fragment list first and then wires the views, because the pager adapter reads that list.
 * Tapping a tab header changes the pager's page, and the page-change listener slides the indicator
 * under the header of the selected page. Pressing the title bar's left button finishes the
 * activity.
 */
package com.velrito.qchat.wallet.redpacket

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatCheckedTextView
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.component.TitleBar
import org.jetbrains.anko.find

class RedPacketToWhoActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Backs ViewPagerAdapter; its index order (0 friends, 1 circle) must match the page numbers
     * used in onClick, onPageSelected and getPageTitle.
     */
    val fragments = mutableListOf<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet_to_who)
        // Must run before initViews, since setting the adapter there makes the pager ask for
        // getCount and getItem, which read this list.
        initFragments()
        initViews()
    }

    private fun initViews() {
        this.find<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                super.onTitleLeftClick(v)
                finish()
            }
        })

        this.find<ViewPager>(R.id.container).adapter = ViewPagerAdapter()
        this.find<ViewPager>(R.id.container).addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    // Moves the indicator's x to the x of the tapped header over 200 ms; position
                    // 0 goes to the friends header and any other position goes to the circle
                    // header.
                    override fun onPageSelected(position: Int) {
                        if (position == 0) {
                            this@RedPacketToWhoActivity.find<View>(R.id.indicator).animate().x(this@RedPacketToWhoActivity.find<AppCompatCheckedTextView>(R.id.friends).x).duration = 200
                        } else {
                            this@RedPacketToWhoActivity.find<View>(R.id.indicator).animate().x(this@RedPacketToWhoActivity.find<AppCompatCheckedTextView>(R.id.circle).x).duration = 200
                        }
                    }

                }
        )

        this@RedPacketToWhoActivity.find<AppCompatCheckedTextView>(R.id.friends).setOnClickListener(this@RedPacketToWhoActivity)
        this@RedPacketToWhoActivity.find<AppCompatCheckedTextView>(R.id.circle).setOnClickListener(this@RedPacketToWhoActivity)
    }

    private fun initFragments() {
        fragments.add(RedPacketToWhoFragment.newInstance(RedPacketToWhoFragment.ACTION_RED_PACKET_TO_FRIEND))
        fragments.add(RedPacketToWhoFragment.newInstance(RedPacketToWhoFragment.ACTION_RED_PACKET_TO_CIRCLE))
    }

    /**
     * Maps each header to a page index and sets currentItem only when it differs, so a tap on the
     * current tab is ignored; other views or a null view fall through the when.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.friends -> {
                if (this@RedPacketToWhoActivity.find<ViewPager>(R.id.container).currentItem != 0) {
                    this@RedPacketToWhoActivity.find<ViewPager>(R.id.container).currentItem = 0
                }
            }

            R.id.circle -> {
                if (this@RedPacketToWhoActivity.find<ViewPager>(R.id.container).currentItem != 1) {
                    this@RedPacketToWhoActivity.find<ViewPager>(R.id.container).currentItem = 1
                }
            }
        }
    }

    inner class ViewPagerAdapter : FragmentPagerAdapter(this@RedPacketToWhoActivity.supportFragmentManager) {
        override fun getItem(position: Int) = fragments[position]

        override fun getCount() = fragments.size

        /**
         * Position 0 gets the first title and any other position the second, matching the two
         * fragments added in initFragments.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0) "我的好友" else "我的圈子"
        }
    }

}

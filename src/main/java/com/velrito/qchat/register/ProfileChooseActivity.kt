/*
 * Hosts a two-page picker for a profile picture, with a photo gallery page and a camera page. It
 * is started for a result and told which page to open first. A sliding indicator under the tab
 * labels follows the selected page. It is placed once after layout, then animated on every page
 * change, whether the change comes from swiping or from tapping a tab.
 */
package com.velrito.qchat.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.camera.CameraFragment
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.photo.PhotoFragment

class ProfileChooseActivity : BaseActivity() {

    companion object {
        const val EXTRA_TAB_INDEX = "extra_tab_index"

        fun launch(activity: Activity, index: Int, requestCode: Int) {
            val intent = Intent(activity, ProfileChooseActivity::class.java)
            intent.putExtra(EXTRA_TAB_INDEX, index)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_choose)

        // Added to a tab label's x position to place the indicator under that label.
        val offset = DeviceUtils.dp2Px(this, 12f)

        findViewById<ViewPager>(R.id.pager).adapter = PageAdapter(supportFragmentManager)
        // The page is set before the listener below is attached, so the first placement of the
        // indicator cannot come from onPageSelected and is done in the post block instead.
        findViewById<ViewPager>(R.id.pager).currentItem = intent.getIntExtra(EXTRA_TAB_INDEX, 0)
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<View>(R.id.indicator).animate().x(findViewById<TextView>(R.id.tab_photo).x + offset).duration = 200
                } else {
                    findViewById<View>(R.id.indicator).animate().x(findViewById<TextView>(R.id.tab_camera).x + offset).duration = 200
                }
            }
        })
        // Posted so it runs after layout, when the tab labels have their final x positions.
        findViewById<View>(R.id.indicator).post {
            findViewById<View>(R.id.indicator).x = if (findViewById<ViewPager>(R.id.pager).currentItem == 0) {
                findViewById<TextView>(R.id.tab_photo).x + offset
            } else {
                findViewById<TextView>(R.id.tab_camera).x + offset
            }
        }
        // Setting currentItem makes the pager fire onPageSelected, which moves the indicator.
        findViewById<TextView>(R.id.tab_photo).setOnClickListener {
            findViewById<ViewPager>(R.id.pager).currentItem = 0
        }
        findViewById<TextView>(R.id.tab_camera).setOnClickListener {
            findViewById<ViewPager>(R.id.pager).currentItem = 1
        }
    }

    inner class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = 2

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                // The gallery page only lists items whose data path is non-null and ends in "jpg"
                // or "png"; the check is case-sensitive, so a path ending in "JPG" is left out.
                PhotoFragment.newInstance(1).apply { filter = { item -> item.data != null && (item.data!!.endsWith("jpg") || item.data!!.endsWith("png")) } }
            } else {
                CameraFragment.newInstance(1)
            }
        }
    }
}

/*
 * Full-screen picker with two pages: a gallery fragment at index 0 and a camera fragment at index
 * 1. The user switches pages by swiping the ViewPager or tapping one of the two tabs. The launch
 * helper packs its arguments into intent extras, and onCreate unpacks them into fields. The page
 * adapter passes the action, image-only and keep-alive flags to whichever fragment it creates,
 * with true always as the third argument. An indicator view slides under the active tab.
 * Bottom-sheet mode replaces the default transitions with a slide up when opening and a slide down
 * when closing.
 */
package com.velrito.qchat.photo

import android.content.Intent
import android.os.Bundle
import android.support.annotation.IntRange
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import com.velrito.qchat.R
import com.velrito.qchat.camera.SingleSelectCameraFragment
import com.velrito.qchat.common.base.BaseActivity
import kotlinx.android.synthetic.main.activity_select_media.*
import org.jetbrains.anko.dip

class SingleSelectMediaActivity : BaseActivity() {

    private var imageOnly = false
    private var action = ""
    private var bottomSheet = false
    private var keepAlive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_media)

        action = intent.getStringExtra(EXTRA_EVENT_ACTION)
        imageOnly = intent.getBooleanExtra(EXTRA_IMAGE_ONLY, false)
        bottomSheet = intent.getBooleanExtra(EXTRA_BOTTOM_SHEET, false)
        // 12 dp converted to pixels. The indicator is placed this far to the right of the active
        // tab's x.
        val offset = dip(12)

        pager.adapter = PageAdapter(supportFragmentManager)
        // Values outside 0..1 are clamped by ViewPager, so any other index still opens one of the
        // two pages.
        pager.currentItem = intent.getIntExtra(EXTRA_TAB_INDEX, 0)
        keepAlive = intent.getBooleanExtra(EXTRA_KEEP_ALIVE, false)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    // Only the indicator's x is animated, over 200 ms. Any position other than 0
                    // moves it under the camera tab.
                    indicator.animate().x(tab_photo.x + offset).apply {
                        duration = 200
                    }
                } else {
                    indicator.animate().x(tab_camera.x + offset).apply {
                        duration = 200
                    }
                }
            }
        })

        // Deferred with post because the tabs have not been laid out during onCreate, so their x
        // values are not yet final. The indicator is placed directly under the starting tab, with
        // no animation.
        indicator.post {
            indicator.x = if (pager.currentItem == 0) {
                tab_photo.x + offset
            } else {
                tab_camera.x + offset
            }
        }

        tab_photo.setOnClickListener {
            pager.currentItem = 0
        }

        tab_camera.setOnClickListener {
            pager.currentItem = 1
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the exit uses the bottom-out slide while the previous
        // screen uses the stay animation.
        if (bottomSheet)
            overridePendingTransition(R.anim.stay, R.anim.bottom_out)
    }

    /**
     * Toggles both tab views together. The pager is not touched, so swiping can still change
     * pages.
     */
    fun setEnabled(enabled: Boolean) {
        tab_photo.isEnabled = enabled
        tab_camera.isEnabled = enabled
    }

    inner class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter asks for a fragment only when none exists yet for that
            // position. Both pages therefore receive the flag values that were current when they
            // were first created.
            return if (position == 0) {
                SingleSelectPhotoFragment.newInstance(action, imageOnly, true, keepAlive)
            } else {
                SingleSelectCameraFragment.newInstance(action, imageOnly, true, keepAlive)
            }
        }

        override fun getCount() = 2
    }

    companion object {

        private const val EXTRA_EVENT_ACTION = "extra_event_action"
        private const val EXTRA_IMAGE_ONLY = "extra_image_only"
        private const val EXTRA_BOTTOM_SHEET = "extra_bottom_sheet"
        private const val EXTRA_TAB_INDEX = "extra_tab_index"
        private const val EXTRA_KEEP_ALIVE = "extra_keep_alive"

        /**
         * tabIndex selects the opening page: 0 for the gallery and 1 for the camera. With
         * bottomSheet true, this screen slides in from the bottom while the caller stays in place,
         * and finish plays the matching exit slide.
         */
        fun launch(activity: AppCompatActivity, action: String, imageOnly: Boolean = false, bottomSheet: Boolean = false, @IntRange(from = 0L, to = 1L) tabIndex: Int = 0, keepAlive: Boolean = false) {
            val intent = Intent(activity, SingleSelectMediaActivity::class.java)
            intent.putExtra(EXTRA_EVENT_ACTION, action)
            intent.putExtra(EXTRA_IMAGE_ONLY, imageOnly)
            intent.putExtra(EXTRA_BOTTOM_SHEET, bottomSheet)
            intent.putExtra(EXTRA_TAB_INDEX, tabIndex)
            intent.putExtra(EXTRA_KEEP_ALIVE, keepAlive)
            activity.startActivity(intent)
            if (bottomSheet)
                activity.overridePendingTransition(R.anim.bottom_in, R.anim.stay)
        }
    }
}

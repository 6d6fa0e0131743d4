/*
 * Shows a two-page pager where the user either picks media from a photo grid or captures it with
 * the camera, and both pages get the same launch options. launch() packs the options into intent
 * extras, and onCreate copies them into fields. PageAdapter reads those fields when it builds each
 * page's fragment. The selected page is saved through configManager and restored the next time the
 * pager is built, while an indicator view slides under the active tab. In bottom-sheet mode,
 * opening and finish() use matching slide animations.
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
import com.velrito.qchat.camera.MultiSelectCameraFragment
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.manager.account.configManager
import kotlinx.android.synthetic.main.activity_select_media.*
import org.jetbrains.anko.dip

class MultiSelectMediaActivity : BaseActivity() {

    companion object {

        private const val EXTRA_EVENT_ACTION = "extra_event_action"
        private const val EXTRA_IMAGE_ONLY = "extra_image_only"
        private const val EXTRA_INSTANT_SAVE = "extra_instant_save"
        private const val EXTRA_BOTTOM_SHEET = "extra_bottom_sheet"
        private const val EXTRA_TAB_INDEX = "extra_tab_index"

        /**
         * Starts the activity with every option stored as an extra; when bottomSheet is true, the
         * new screen slides in from the bottom while the caller stays in place, which finish()
         * mirrors on exit.
         */
        fun launch(
            activity: AppCompatActivity, action: String, imageOnly: Boolean = false, instantSave: Boolean = false, bottomSheet: Boolean = false
            , @IntRange(from = 0, to = 1) tabIndex: Int = 0
        ) {
            val intent = Intent(activity, MultiSelectMediaActivity::class.java)
            intent.putExtra(EXTRA_EVENT_ACTION, action)
            intent.putExtra(EXTRA_IMAGE_ONLY, imageOnly)
            intent.putExtra(EXTRA_INSTANT_SAVE, instantSave)
            intent.putExtra(EXTRA_BOTTOM_SHEET, bottomSheet)
            intent.putExtra(EXTRA_TAB_INDEX, tabIndex)
            activity.startActivity(intent)
            if (bottomSheet) {
                activity.overridePendingTransition(R.anim.bottom_in, R.anim.stay)
            }
        }

    }

    /**
     * These fields hold the intent options; onCreate fills them before the adapter is attached so
     * that getItem passes the caller's values to both fragments.
     */
    private var action: String = ""
    private var imageOnly: Boolean = false
    private var instantSave: Boolean = false
    private var bottomSheet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_media)
        action = intent.getStringExtra(EXTRA_EVENT_ACTION)
        imageOnly = intent.getBooleanExtra(EXTRA_IMAGE_ONLY, false)
        instantSave = intent.getBooleanExtra(EXTRA_INSTANT_SAVE, false)
        bottomSheet = intent.getBooleanExtra(EXTRA_BOTTOM_SHEET, false)

        // 指示器初始化
        val indicatorOffset = dip(12)
        // The first page shown is the camera tab when the caller asked for it, otherwise the one last
        // stored in configManager, so the user returns to the page they last used; onPageSelected
        // writes the choice back.
        pager.adapter = PageAdapter(supportFragmentManager)
        val tabIndex = intent.getIntExtra(EXTRA_TAB_INDEX, 0)
        pager.currentItem = if (tabIndex != 0) tabIndex else configManager.defaultSelectPager
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Slides the indicator to the chosen tab's x plus the 12dp offset over 200 ms and
            // stores the position as the next default; every position other than 0 is treated as
            // the camera tab.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    indicator.animate().x(tab_photo.x + indicatorOffset).setDuration(200)
                } else {
                    indicator.animate().x(tab_camera.x + indicatorOffset).setDuration(200)
                }
                configManager.defaultSelectPager = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // Posted so it runs after layout, once the tabs have real x positions; it places the
        // indicator without animation under the restored page.
        indicator.post {
            indicator.x = if (pager.currentItem == 0) {
                tab_photo.x + indicatorOffset
            } else {
                tab_camera.x + indicatorOffset
            }
        }

        // Tab clicks only change the page; the indicator movement and saving happen in
        // onPageSelected.
        tab_photo.setOnClickListener {
            pager.currentItem = 0
        }
        tab_camera.setOnClickListener {
            pager.currentItem = 1
        }
    }

    /**
     * Coming back to this activity with this action always resets the pager to the photo page.
     */
    override fun onRestart() {
        super.onRestart()
        if(action == "event_create_voiceimg") {
            pager.currentItem = 0
        }
    }

    /**
     * The exit animation is applied only in bottom-sheet mode, matching the enter animation chosen
     * in launch.
     */
    override fun finish() {
        super.finish()
        if (bottomSheet) {
            overridePendingTransition(R.anim.stay, R.anim.bottom_out)
        }
    }

    /**
     * Changes only whether the tabs respond to clicks; swiping the pager is not affected.
     */
    fun setEnabled(enabled: Boolean) {
        tab_photo.isEnabled = enabled
        tab_camera.isEnabled = enabled
    }

    inner class PageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Position 0 is the photo grid and any other position is the camera; both receive the same
         * action, imageOnly and instantSave (each fragment decides videoStill itself) and the default
         * limit of 9, which they share through the activity's PhotoViewModel; the photo page also
         * gets a text argument.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return MultiSelectPhotoFragment.newInstance(
                    action, "下一步", imageOnly = imageOnly, instantSave = instantSave
                )
            } else {
                return MultiSelectCameraFragment.newInstance(action, backCamera = true, imageOnly = imageOnly, instantSave = instantSave)
            }
        }

        /**
         * Fixed at two pages to match the two tabs.
         */
        override fun getCount(): Int {
            return 2
        }

    }
}

/*
 * Shows a voiceimg's items as ViewPager pages, each either a VoiceimgVideoPlayView or a
 * center-cropped image, with a dot indicator and one shared audio controller. setContent must run
 * before the other methods, since items is lateinit. It swaps in a fresh adapter, sizes the pager
 * from the first item and loads page 0's audio into the controller. Page changes move the dots and
 * reload the controller, and the adapter tracks the page in front so video play, pause and
 * visibility act on it. isAutoPlaying keeps startVideo and startAudio from firing again until a
 * stop call clears it.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.velrito.qchat.R
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.voiceimg.AudioPlayer
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgDetailActivity

import kotlinx.android.synthetic.main.view_voiceimg_content.view.*
import org.jetbrains.anko.dip

class VoiceimgContentView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    /**
     * Set by startVideo or startAudio and cleared by either stop method; while it is true, start
     * calls are ignored.
     */
    private var isAutoPlaying: Boolean = false
    private lateinit var items: ArrayList<VIContentModel>
    private var adapter: VoiceimgContentAdapter? = null
    private var pageListener: ViewPager.OnPageChangeListener? = null
    var voiceimgId = ""

    init {
        inflate(context, R.layout.view_voiceimg_content, this)
    }

    fun setContent(voiceimgId: String, items: ArrayList<VIContentModel>) {
        this.voiceimgId = voiceimgId
        this.items = items
        // Detaching the previous listener keeps page events from stacking up over repeated
        // setContent calls.
        pageListener?.let { voiceimg_content_pager.removeOnPageChangeListener(it) }
        pageListener = null
        adapter = VoiceimgContentAdapter()
        voiceimg_content_pager.adapter = adapter

        // With no items the pager gets an empty adapter, and the sizing, dots and controller keep
        // their old state.
        if (items.isEmpty()) {
            return
        }
        val width = items[0].width
        val height = items[0].height
        calcuteViewSize(width, height, voiceimg_content_pager)

        if (items.size <= 1) {
            dots.visibility = View.GONE
        } else {
            dots.visibility = View.VISIBLE
            dots.setDotSize(items.size)
            // A listener is added on every call with more than one item; the one from the previous
            // call was removed above.
            pageListener = object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    dots.setSelectedIndex(position)
                    setAudioContent(position)
                }
            }
            voiceimg_content_pager.addOnPageChangeListener(pageListener!!)
        }
        // The first page raises no page-selected event, so its audio is loaded here directly.
        setAudioContent(0)
    }


    /**
     * Missing or empty audio hides the controller but keeps its space. Otherwise the controller is
     * reset before the new path is set, so progress from another page does not carry over. Audio
     * here is always passed as online.
     */
    private fun setAudioContent(position: Int) {
        if (items[position].audio == null || items[position].audio!!.isEmpty()) {
            controller.visibility = View.INVISIBLE
        } else {
            controller.visibility = View.VISIBLE
            controller.reset()
            controller.setPlayPath(items[position].audio!!, items[position].duration.toFloat(), true)
        }
    }


    /**
     * Sizes the pager by a ConstraintLayout ratio with height 0. Several items give a square. A
     * single item narrower than 3:4 is capped: 300x600 gives 0.5 < 0.75, so Height = 400 and the
     * ratio is "300:400". Any other single item uses its own width:height. A 10 dp top padding is
     * set in every case.
     */
    private fun calcuteViewSize(width: Int, height: Int, view: View) {
        var Height = height
        if (items.size > 1) {
            var layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = 0
            layoutParams.dimensionRatio = "1:1"
        } else if (width * 1.0f / height < 0.75f) {
            // Limit tall single images to a 3:4 aspect ratio
            Height = width * 4 / 3
            var layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = 0
            layoutParams.dimensionRatio = "" + width + ":" + Height
        } else {
            var layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.height = 0
            layoutParams.dimensionRatio = "" + width + ":" + Height
        }
        val dip10 = context.dip(10)
        view.setPadding(0, dip10, 0, 0)
        this.requestLayout()
    }

    /**
     * True only when the current page's item has a non-empty video; false before setContent has
     * built an adapter or when there are no items.
     */
    fun isVideo(): Boolean {
        if (adapter == null || items.isEmpty()) {
            return false
        }
        val video = items[voiceimg_content_pager.currentItem].video
        return if (video == null || video.length == 0) {
            false
        } else {
            true
        }
    }

    fun isAudio(): Boolean {
        if (adapter == null || items.isEmpty()) {
            return false
        }
        val audio = items[voiceimg_content_pager.currentItem].audio
        return if (audio == null || audio.length == 0) {
            false
        } else {
            true
        }
    }

    fun startVideo() {
        if (!isAutoPlaying) {
            adapter?.startVideo()
            isAutoPlaying = true
        }
    }

    /**
     * Loads the current page's audio into the controller, then clicks play, so playback still goes
     * through AudioPlayer's acceptance check.
     */
    fun startAudio() {
        if (!isAutoPlaying) {
            isAutoPlaying = true
            setAudioContent(voiceimg_content_pager.currentItem)
            controller.clickPlayButton()
        }
    }

    fun stopVideo() {
        adapter?.stopVideo()
        isAutoPlaying = false
    }

    /**
     * Goes through the same click path as the play button, then resets the bar and icon.
     */
    fun stopAudio() {
        controller.clickPlayButton()
        controller.reset()
        isAutoPlaying = false
    }

    /**
     * Reads the outer items list, so the count and positions follow whatever setContent last
     * stored.
     */
    inner class VoiceimgContentAdapter : PagerAdapter() {

        private var mCurrentPrimaryItem: View? = null

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return items.size
        }

        fun startVideo() {
            if (mCurrentPrimaryItem != null && mCurrentPrimaryItem is VoiceimgVideoPlayView) {
                (mCurrentPrimaryItem as VoiceimgVideoPlayView).play()
            }
        }

        fun stopVideo() {
            if (mCurrentPrimaryItem != null && mCurrentPrimaryItem is VoiceimgVideoPlayView) {
                (mCurrentPrimaryItem as VoiceimgVideoPlayView).pause()
            }
        }

        /**
         * ViewPager calls this for the page in front. Only when that page changes is the previous
         * video view marked not visible and the new one, if it is a video view, marked visible.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            val item = `object` as View
            if (item != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null && mCurrentPrimaryItem is VoiceimgVideoPlayView) {
                    (mCurrentPrimaryItem as VoiceimgVideoPlayView).setUserVisable(false)
                }
                if (item is VoiceimgVideoPlayView) {
                    item.setUserVisable(true)
                }
                mCurrentPrimaryItem = item
            }
        }

        /**
         * Items with a video get a player view built with false, the voiceimg id and the position.
         * All others become images; a click opens VoiceimgDetailActivity at this position when
         * voiceimgId is set, casting the view's context to Activity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item: View
            val html = items[position]
            if (!TextUtils.isEmpty(html.video)) {
                item = VoiceimgVideoPlayView(container.getContext())
                item.setContent(html, false, voiceimgId, position)
            } else {
                val iv = ImageView(container.getContext())
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                item = iv
                iv.loadImage(html.image)
                iv.setOnClickListener {
                    if (voiceimgId.isNotEmpty())
                        VoiceimgDetailActivity.launch(it.context as Activity, voiceimgId, position)
                }
            }
            container.addView(item)
            return item
        }

        /**
         * A video page releases its own player. For any other page the shared AudioPlayer is
         * released only while the controller is visible, which means the current page has audio.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (`object` is VoiceimgVideoPlayView) {
                `object`.release()
            } else {
                if (controller.visibility == View.VISIBLE) {
                    AudioPlayer.INSTANCE.release()
                }
            }
            container.removeView(`object` as View)
        }
    }
}

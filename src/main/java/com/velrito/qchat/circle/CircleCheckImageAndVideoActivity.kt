/*
 * Full-screen viewer for the media of one circle moment, built on CheckImageAndVideoActivity. The
 * moment is loaded from circleManager by the id passed in the launch intent or restored from saved
 * state. Its optional video comes first and its images follow, all in videoOrImages. The base
 * class's pager then reads that list through the getItemCount, instantiateItem and getViewHolder
 * overrides.
 */
package com.velrito.qchat.circle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.util.Pair
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.gallery.gallerypager.ScaleViewPager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.ui.activity.CheckImageAndVideoActivity
import com.velrito.qchat.voice.AudioPlayer

class CircleCheckImageAndVideoActivity : CheckImageAndVideoActivity() {
    private var circleMoment: CircleMomentModel? = null
    private lateinit var momentId: String
    private var type = ""
    private val videoOrImages = mutableListOf<VideoOrImageModel>()

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_TYPE = "type"
        const val TYPE_CIRCLE_LIST = "circle_list"
        const val TYPE_CIRCLE_DETAILS = "circle_details"
        const val TYPE_CIRCLE_MOMENT = "circle_moment"
        const val TYPE_CIRCLE_COLLECTION = "circle_collection"

        // Passes the shared elements and starting page to the base helper, and turns off the
        // window animation so the shared-element transition is the only one shown.
        fun jumpActivity( context: Activity, id: String,firstIndex:Int, type: String, vararg sharedElements: Pair<View, String>) {
            val intent = Intent(context, CircleCheckImageAndVideoActivity::class.java)
            intent.putExtra(KEY_ID, id)
            intent.putExtra(KEY_TYPE, type)
            CheckImageAndVideoActivity.getSharedElementsIntent(intent,firstIndex, *sharedElements)

            context.startActivity(intent)
            context.overridePendingTransition(0, 0)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Halts any audio still playing before media is shown.
        AudioPlayer.INSTANCE.stop()

        // Saved state wins over the intent, and either source must hold both keys, or the !!
        // throws.
        if (savedInstanceState != null) {
            type = savedInstanceState.getString(KEY_TYPE)!!
            momentId = savedInstanceState.getString(KEY_ID)!!
        } else {
            type = intent.getStringExtra(KEY_TYPE)!!
            momentId = intent.getStringExtra(KEY_ID)!!
        }
        circleMoment = circleManager.getMoment(momentId)

        // Without a moment there is nothing to page through, so the screen closes at once. The
        // return also skips pager setup.
        if (circleMoment == null) {
            QChatToast.getInstance().show("获取拉圈消息失败")
            finish()
            return
        }

        // Only the first video is added, using its image as the cover, so when a video exists it
        // always sits at position 0. Null images become empty strings.
        circleManager.getMoment(momentId)?.let {
            if (!it.videos.isNullOrEmpty()) {
                videoOrImages.add(VideoOrImageModel(it.videos!![0].image ?: "", isVideo = true,circleMoment = circleMoment!!))
            }
            it.images?.let {
                it.forEach {
                    videoOrImages.add(VideoOrImageModel(it.image ?: "",circleMoment = circleMoment!!))
                }
            }
        }

        // The list must be complete before the pager is built, because the adapter sizes itself
        // from getItemCount.
        initViewPager()

        tag = type
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ID, momentId)
        outState.putString(KEY_TYPE, type)
        super.onSaveInstanceState(outState)
    }

    override fun getItemCount(): Int = videoOrImages.size

    override fun instantiateItem(viewHolder: CheckImageAndVideoActivity.ImageViewHolder, position: Int) {
        viewHolder.bind(videoOrImages[position])
    }


    private fun loadImage(imageViewHolder: CheckImageAndVideoActivity.ImageViewHolder, position: Int) {
        if (videoOrImages[0].isVideo) {

        }
    }

    class VideoOrImageModel( val image: String, var videoUrl: String? = null,val isVideo:Boolean = false,val circleMoment: CircleMomentModel);

    override fun instantiateItem(viewHolder: CheckImageAndVideoActivity.VideoViewHolder, position: Int)  {
        viewHolder.bind(videoOrImages[position])
    }


    /**
     * Holders are reused from fixed pools by position modulo pool size. With three video holders,
     * position 4 maps to holder 1.
     */
    override fun getViewHolder(position: Int): CheckImageAndVideoActivity.ViewHolder {
        return if (videoOrImages[position].isVideo)
            adapter.videoViews[position % adapter.videoViews.size]
        else
            adapter.imageViews[position % adapter.videoViews.size]
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Reports the type, the current page and momentId so the caller can match the returning shared
     * element.
     */
    override fun setEvent(): Event {
        return Event("share_element_request_return", type, findViewById<ScaleViewPager>(R.id.viewpager).currentItem,momentId)
    }

}

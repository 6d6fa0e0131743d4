/*
 * Abstract full-screen pager activity that shows MessageModel, VideoOrImageModel and PhotoModel
 * items as images or videos and animates them in and out through the share_element view. onCreate
 * makes the window draw behind the system bars, calls initData to restore the shared-element list
 * and starting index, and registers on EventBus. Subclasses supply getItemCount, getViewHolder and
 * setEvent; onCreate never calls initViewPager, so without a subclass call the pager has no
 * adapter. MyAdapter attaches pooled holders whose bind paths choose a photo view, a tiled scale
 * view or a video thumbnail, and only the starting page runs the enter animation, once. Back posts
 * setEvent and schedules a plain finish after 300 ms; a matching
 * "share_element_notice_return_position" event cancels that and plays the exit animation instead.
 */
package com.velrito.qchat.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleCheckImageAndVideoActivity.VideoOrImageModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.savePhoto
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.common.widget.MyVideoView
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.ListDialog
import com.velrito.qchat.gallery.gallerypager.BaseAnimCloseViewPager
import com.velrito.qchat.manager.media.MediaDownloader
import com.velrito.qchat.photo.model.PhotoModel

import kotlinx.android.synthetic.main.activity_check_image_and_video.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class CheckImageAndVideoActivity : BaseActivity() {

    companion object {

        /**
         * Intent and saved-state keys. KEY_SHARED_ELEMENTS and KEY_INDEX are written by
         * getSharedElementsIntent and onSaveInstanceState and read back in initData, so a
         * recreated activity gets the same transition data and page.
         */
        const val KEY_SHARED_ELEMENTS = "shared_element"//共享元素
        /**
         * Name under which the visible page view is handed to share_element for both the enter and
         * the exit animation.
         */
        const val KEY_SHARED_ELEMENTS_IMAGE_VIEW = "image_view"//共享元素
        const val KEY_SHARED_ELEMENTS_PLAYER = "player"//共享元素
        const val KEY_INDEX = "index"

        /**
         * Fills the caller's intent in place and returns nothing. Each Pair becomes a
         * SharedElementModel, and a Pair with a null view or name throws at the !!.
         */
        fun getSharedElementsIntent(
                intent: Intent,
                index: Int,
                vararg sharedElements: Pair<View, String>
        ) {
            val sharedElementModels: ArrayList<SharedElementModel> = ArrayList()
            sharedElements.forEach {
                sharedElementModels.add(SharedElementModel.createSharedElementModel(it.first!!, it.second!!))
            }
            intent.putExtra(KEY_SHARED_ELEMENTS, sharedElementModels)
            intent.putExtra(KEY_INDEX, index)
        }
    }

    protected lateinit var adapter: MyAdapter
    /**
     * Starting page. It is only read from the intent or saved state and is never updated on
     * swipes, so onSaveInstanceState stores the starting page and not the current one. loadImage
     * and its siblings compare against it to find the page that runs the enter animation.
     */
    protected var index: Int = 0
    /**
     * One-shot flag that ensures at most one bind starts the enter animation, even when the
     * starting page is bound again after the user swipes away and back.
     */
    private var isStartAnim: Boolean = false
    protected var playerManager: PlayerManager = PlayerManager()
    /**
     * Only a return event whose obj1 equals this string is handled in onEventBus. It is empty
     * unless a subclass sets it.
     */
    protected var tag: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content transitions have to be requested before any content is set, so this runs ahead
        // of super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_image_and_video)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        val decorView = window.decorView
        // With the transparent status bar set above, these flags let the pager draw under the
        // status and navigation bars while keeping a stable layout.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = option

        initData(savedInstanceState)

        back.setOnClickListener { onBackPressed() }
        // Registration here pairs with the unregister in onDestroy, so onEventBus receives events
        // for the whole life of the activity.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Saved state takes priority over the intent, so a recreated activity keeps its shared-element
     * list and index. If neither holds an index, it stays at 0.
     */
    protected open fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(KEY_INDEX, index)
            share_element.sharedElements =
                    savedInstanceState.getParcelableArrayList(KEY_SHARED_ELEMENTS)
        } else {
            share_element.sharedElements = intent.getParcelableArrayListExtra(KEY_SHARED_ELEMENTS)
            index = intent.getIntExtra(KEY_INDEX, index)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(KEY_SHARED_ELEMENTS, share_element.sharedElements)
        outState.putInt(KEY_INDEX, index)
        super.onSaveInstanceState(outState)
    }

    //****************************************viewpager示例代码**********************************

    abstract fun getItemCount(): Int//item数量
    /**
     * Called with pager positions from instantiateItem, destroyItem, updateCurrentImageView and
     * onEventBus. For a given position it should return the holder whose root was added for that
     * page, because destroyItem removes getViewHolder(position).root and isViewFromObject compares
     * views by equality.
     */
    abstract fun getViewHolder(position: Int): ViewHolder//viewHolder

    /**
     * Per-type bind hooks. MyAdapter.instantiateItem picks one by the holder's runtime type after
     * setting its position. The defaults do nothing, so a subclass binds its data here, typically
     * through bind.
     */
    protected open fun instantiateItem(viewHolder: ImageViewHolder, position: Int) {}
    protected open fun instantiateItem(viewHolder: VideoViewHolder, position: Int) {}

    /**
     * offscreenPageLimit 1 keeps one page attached on each side of the current one. The counter
     * shows one-based positions, so index 2 with 5 items reads "3/5".
     */
    fun initViewPager() {
        //预加载
        viewpager.offscreenPageLimit = 1

        adapter = MyAdapter()//初始化适配器
        viewpager.adapter = adapter//设置适配器
        viewpager.currentItem = index//第一项的位置
        //viewpager 切换时，顶部字体也切换
        image_count.text = "${index + 1}/${getItemCount()}"
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {}

            // Called repeatedly during a drag. A positionOffsetPixels of 0 means the pager has
            // settled on position, and only then does changePosition pause a video playing on
            // another page.
            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
                //更新当前显示的view
                updateCurrentImageView(position)
                //positionOffsetPixels == 0 ，表示页面移动完成
                if (positionOffsetPixels == 0) {
                    playerManager.changePosition(position)
                }
            }

            override fun onPageSelected(position: Int) {
                image_count.text = "${position + 1}/${getItemCount()}"
            }
        })
        // A tap on the picture and a drag-release both go through onBackPressed, so both take the
        // same event-driven exit path.
        viewpager.setAnimClose(object : BaseAnimCloseViewPager.IAnimClose {
            override fun onPictureClick() {
                onBackPressed()
            }

            override fun onPictureRelease(view: View) {
                onBackPressed()
            }
        })
    }

    abstract fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)

    /**
     * Hands the page's root to the pager's setShowView. If no holder is available yet, it retries
     * on the next animation frame instead of passing null.
     */
    private fun updateCurrentImageView(position: Int) {
        val viewHolder = getViewHolder(position)
        if (viewHolder == null) {
            ViewCompat.postOnAnimation(viewpager, { updateCurrentImageView(position) })
            return
        }
        viewpager.setShowView(viewHolder.root)
    }

    open class ViewHolder(internal var root: View) {
        /**
         * Set by MyAdapter.instantiateItem before the bind hooks run. The load methods read it to
         * find the starting page, and VideoViewHolder hands it to PlayerManager.start.
         */
        var position: Int = 0
    }

    /**
     * Only one of its two views is visible at a time: scaleImage for very large local files and
     * photoView for everything else. A tap on either one closes the screen.
     */
    inner class ImageViewHolder(root: View) : ViewHolder(root) {

        val scaleImage: SubsamplingScaleImageView =
                root.findViewById(R.id.scale_image) as com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

        val photoView: ImageView = root.findViewById(R.id.photo_view) as android.widget.ImageView

        init {
            photoView.setOnClickListener { onBackPressed() }
            scaleImage.setOnClickListener { onBackPressed() }
        }

        /**
         * MessageModel reads media.image.cellUri and throws if it is null. Any other type sets no
         * image but still gets the long-press save menu.
         */
        fun bind(any: Any) {
            if (any is MessageModel) {
                val cellUri = any.media.image.cellUri
                setImage(cellUri!!)
            } else if (any is VideoOrImageModel) {
                val cellUri = any.image
                setImage(cellUri)
            }
            photoView.setOnLongClickListener {
                saveImageOrVideo(any)
                true
            }
            scaleImage.setOnLongClickListener {
                saveImageOrVideo(any)
                true
            }
        }

        /**
         * Web URLs always go to photoView. For a local path, inJustDecodeBounds reads only the
         * dimensions without decoding pixels, and a file with more than four times the screen's
         * pixel count uses the tiled view. On a 1080×1920 screen the limit is 8,294,400, so
         * 1080×8000 (8,640,000) is tiled and 3000×2000 (6,000,000) is not. An undecodable file
         * reports -1×-1 = 1 and falls through to photoView.
         */
        fun setImage(image: String) {
            if (Patterns.WEB_URL.matcher(image).matches()) {//匹配url
                scaleImage.visibility = View.INVISIBLE
                photoView.visibility = View.VISIBLE
                loadImage(photoView, image, position)
            } else {//获取宽高判断长图
                val bitmap = BitmapFactory.Options()
                bitmap.inJustDecodeBounds = true
                BitmapFactory.decodeFile(image, bitmap)
                if (bitmap.outWidth * bitmap.outHeight > DeviceUtils.width * DeviceUtils.height * 2 * 2) {
                    scaleImage.visibility = View.VISIBLE
                    photoView.visibility = View.INVISIBLE
                    loadScaleImage(scaleImage, image, position)
                } else {
                    scaleImage.visibility = View.INVISIBLE
                    photoView.visibility = View.VISIBLE
                    loadImage(photoView, image, position)
                }
            }
        }
    }

    /**
     * Starting playback registers this video and its page with playerManager, so settling on
     * another page can pause it.
     */
    inner class VideoViewHolder(root: View) : ViewHolder(root) {

        val video: MyVideoView = root.findViewById(R.id.video_layout) as com.velrito.qchat.common.widget.MyVideoView

        init {
            video.setVideoListener(object : MyVideoView.VideoListener {
                override fun onStart() {
                    playerManager.start(video, position)
                }
            })
        }

        /**
         * Every branch sets the video data and loads the thumbnail into videoThumb. MessageModel
         * and PhotoModel throw on a null thumbnail path. Other types get only the long-press
         * handler.
         */
        fun bind(any: Any) {
            if (any is MessageModel) {
                video.setVideoData(any)
                val imageView = video.videoThumb
                val thumb = any.media.video.cellUri
                loadImageForVideo(imageView, thumb!!, position, video)
            } else if (any is VideoOrImageModel) {
                video.setVideoData(any)
                val imageView = video.videoThumb
                val thumb = any.image
                loadImageForVideo(imageView, thumb, position, video)
            } else if (any is PhotoModel) {
                video.setVideoData(any)
                val imageView = video.videoThumb
                val thumb = any.data
                loadImageForVideo(imageView, thumb!!, position, video)
            }
            video.setOnLongClickListener {
                saveImageOrVideo(any)
                true
            }
        }
    }

    //****************************************viewpager适配器示例代码******************************

    inner class MyAdapter : PagerAdapter() {

        @SuppressLint("InflateParams")
        var imageViews: Array<ViewHolder>

        @SuppressLint("InflateParams")
        var videoViews: Array<ViewHolder>

        /**
         * Four holders of each kind are inflated once and reused. They are inflated with a null
         * parent because the pager attaches them itself, which is why the lint check is
         * suppressed.
         */
        init {//预加载4个图片view和4个视频view
            imageViews =
                    arrayOf(
                    ImageViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_image_item, null, false)
                    ),
                    ImageViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_image_item, null, false)
                    ),
                    ImageViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_image_item, null, false)
                    ),
                    ImageViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_image_item, null, false)
                    )
            )
            videoViews =
                    arrayOf(
                    VideoViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_video_item, null, false)
                    ),
                    VideoViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_video_item, null, false)
                    ),
                    VideoViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_video_item, null, false)
                    ),
                    VideoViewHolder(
                            LayoutInflater.from(this@CheckImageAndVideoActivity).inflate(R.layout.gallery_pager_video_item, null, false)
                    ))
        }

        /**
         * instantiateItem returns the root view itself as the page key, so a plain comparison is
         * enough here.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return this@CheckImageAndVideoActivity.getItemCount()
        }

        /**
         * A pooled root may still be a child of the container when it is reused. addView rejects a
         * view that already has a parent, so it is detached first. The position is set before
         * dispatch because the bind paths read it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val viewHolder = getViewHolder(position)
            viewHolder.position = position
            val view = viewHolder.root
            val indexOfChild = container.indexOfChild(view)
            if (indexOfChild >= 0) container.removeViewAt(indexOfChild)
            container.addView(view)
            if (viewHolder is ImageViewHolder) {
                this@CheckImageAndVideoActivity.instantiateItem(viewHolder, position)
            } else if (viewHolder is VideoViewHolder) {
                this@CheckImageAndVideoActivity.instantiateItem(viewHolder, position)
            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(getViewHolder(position).root)
        }
    }

    /**
     * Tracks the single video that last started and the page it is on.
     */
    protected inner class PlayerManager {

        private var position:Int = 0

        private var myVideoView: MyVideoView? = null

        fun start(myVideoView: MyVideoView, position: Int) {
            this.position = position
            this.myVideoView = myVideoView
        }

        /**
         * Pauses only when the settled page differs from the video's page. It then drops the
         * reference, so later swipes do not pause the video again.
         */
        fun changePosition(position: Int) {
            if (position != this.position) {
                this.myVideoView?.pause()
                myVideoView = null
            }
        }

        /**
         * Pauses but keeps the reference. onEventBus calls it before the exit animation so
         * playback stops while the view fades out.
         */
        fun destroy(){
            myVideoView?.pause()
        }
    }

    /**
     * Fallback close with no window animation. It is used when no matching return event arrives.
     */
    private val runnableFinish = Runnable {
        finish()
        overridePendingTransition(0, 0)
    }

    //返回
    override fun onBackPressed() {
        // The 300 ms delay gives the screen that receives setEvent time to answer with a
        // return-position event. If none arrives, the activity simply finishes.
        share_element.postDelayed(runnableFinish, 300)
        EventBus.getDefault().post(setEvent())
    }

    abstract fun setEvent(): Event

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Only the return-position action is handled, and only when obj1 matches tag. The exit
        // animation targets whatever the current page shows: photoView when it is visible,
        // otherwise scaleImage, or the whole video view. A null obj2 switches share_element to its
        // alpha mode. Removing runnableFinish leaves the animation end as the only finish, and the
        // animation runs from 1 to 0, the reverse of the enter animation.
        when (event.action) {

            "share_element_notice_return_position" -> if (event.obj1 != null) {
                if (TextUtils.equals(event.obj1 as String, tag)) {
                    val viewHolder = getViewHolder(viewpager.currentItem)
                    if (viewHolder is ImageViewHolder) {
                        val imageView = viewHolder.photoView
                        if (imageView.visibility == View.VISIBLE) {
                            share_element.setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, viewHolder.photoView)
                        } else {
                            share_element.setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, viewHolder.scaleImage)
                        }
                    } else if (viewHolder is VideoViewHolder) {
                        share_element.setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, viewHolder.video)
                    }
                    val sharedElementModel = event.obj2 as SharedElementModel?
                    SharedElementModel.setDataForOutSharedElement(sharedElementModel, share_element.sharedElements)
                    if (sharedElementModel == null) {
                        share_element.setAlpha(true)
                    }
                    share_element.removeCallbacks(runnableFinish)
                    playerManager.destroy()
                    share_element.startAnimator(1f, 0f, 0, object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            finish()
                            overridePendingTransition(0, 0)
                        }
                    })
                }
            }
        }
    }

    /**
     * The menu has a single entry, so only position 0 acts. The callback saves the file and
     * reports the result only when it receives true and a non-null path; otherwise it reports a
     * download failure.
     */
    private fun saveImageOrVideo(any: Any) {

        val listDialog = ListDialog.newInstance("图片操作", arrayListOf("保存图片"))
        listDialog.listener = object : ListDialog.OnItemSelectListener<String> {
            override fun onItemSelect(t: String, position: Int) {
                if (position == 0) {
                    showProgress("")
                    val function: (Boolean, String?) -> Unit = { b, s ->
                        if (b && s != null) {
                            s.savePhoto { b, u ->
                                dismissProgress()
                                if(b) {
                                    Toast.makeText(this@CheckImageAndVideoActivity, "文件保存成功", Toast.LENGTH_SHORT)
                                            .apply { show() }
                                }else {
                                    Toast.makeText(this@CheckImageAndVideoActivity, "文件保存失败", Toast.LENGTH_SHORT)
                                            .apply { show() }
                                }
                            }
                        } else {
                            dismissProgress()
                            Toast.makeText(this@CheckImageAndVideoActivity, "文件下载失败", Toast.LENGTH_SHORT)
                                    .apply { show() }
                        }
                    }
                    // MessageModel goes through MediaDownloader.prepareMessage, while PhotoModel
                    // passes its own data path directly. A VideoOrImageModel video uses the first
                    // video with 3, and an image uses the entry at the current pager position with
                    // 0.
                    when (any) {
                        is MessageModel -> MediaDownloader.INSTANCE.prepareMessage(any, function)
                        is PhotoModel -> function(any.data != null, any.data)
                        is VideoOrImageModel -> {
                            if (any.isVideo) {
                                MediaDownloader.INSTANCE.prepareMedia(any.circleMoment.videos!!.get(0), 3, function)
                            } else {
                                MediaDownloader.INSTANCE.prepareMedia(any.circleMoment.images!!.get(viewpager.currentItem), 0, function)
                            }
                        }
                    }
                }
            }
        }
        listDialog.onlyShow(this, "listDialog")
    }

    /**
     * Same one-shot rule as loadImage, except that the whole video view becomes the shared element
     * while the thumbnail loads. The enter animation starts on success or failure, so a broken
     * thumbnail still ends the transition. Returning false leaves Glide's normal handling of the
     * target in place.
     */
    fun loadImageForVideo(imageView: ImageView, image: String, position: Int, view: View) {
        if (!isStartAnim && index == position) {
            isStartAnim = true
            share_element.setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, view)
            ImageLoader.loadImage(imageView, object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    share_element.startAnimator(0f, 1f, 0)
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    share_element.startAnimator(0f, 1f, 0)
                    return false
                }
            }, image)
        } else {
            imageView.loadImage(image)
        }
    }

    /**
     * Only the first bind of the starting page takes the animated branch. For example, with index
     * 2, the preloaded pages 1 and 3 and any later rebind of page 2 use the plain loadImage
     * extension. The animation starts on load or failure, so the screen is never left waiting.
     */
    fun loadImage(imageView: ImageView, image: String, position: Int) {
        imageView.visibility = View.VISIBLE
        if (!isStartAnim && index == position) {
            isStartAnim = true
            share_element.setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, imageView)
            ImageLoader.loadImage(imageView, object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    share_element.startAnimator(0f, 1f, 0)
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    share_element.startAnimator(0f, 1f, 0)
                    return false
                }
            }, image)
        } else {
            imageView.loadImage(image)
        }
    }

    fun loadScaleImage(imageView: SubsamplingScaleImageView, image: String, position: Int) {
        // Same one-shot rule as loadImage, but the enter animation waits for onReady, which is
        // SubsamplingScaleImageView's signal that the first view is decoded. A failed image load
        // also starts it, so a broken image still ends the transition.
        if (!isStartAnim && index == position) {
            isStartAnim = true
            share_element.setToSharedElementsView(KEY_SHARED_ELEMENTS_IMAGE_VIEW, imageView)
            imageView.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
                override fun onReady() {
                    share_element.startAnimator(0f, 1f, 0)
                }
                override fun onImageLoaded() {}
                override fun onPreviewLoadError(e: Exception?) {}
                override fun onImageLoadError(e: Exception?) {
                    share_element.startAnimator(0f, 1f, 0)
                }
                override fun onTileLoadError(e: Exception?) {}
                override fun onPreviewReleased() {}
            })
        } else {
            // Clears any listener left on a pooled view from the starting page, so its onReady
            // cannot run the enter animation a second time.
            imageView.setOnImageEventListener(null)
        }
        imageView.setImage(ImageSource.uri(image))
    }

}

/*
 * Shows one collection entry, found by id through collectionManager, full screen as an image or a
 * video, and animates it in from and back out to a view on the launching screen with
 * SharedElementLayout. launch packs the id, a tag and the shared-element models into the intent;
 * onCreate reads them back in initData, then initView picks the view and loader, and the first
 * loader call starts the enter animation. On back, a request event is posted and a finish is
 * scheduled for 300 ms later. A matching reply event cancels that finish and plays the exit
 * animation instead. isStartAnim makes sure the enter setup runs only once.
 */
package com.velrito.qchat.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadImage as loadImageExt
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.savePhoto
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.common.widget.MyVideoView
import com.velrito.qchat.common.widget.sharedelement.SharedElementLayout
import com.velrito.qchat.common.widget.sharedelement.SharedElementModel
import com.velrito.qchat.component.ListDialog
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.media.MediaDownloader

import java.io.Serializable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 查看收藏中的单张图片或单个视频，进入和退出时使用 shareElement 动画
 */
class SingleCheckImageAndVideoActivity:BaseActivity(){

    companion object {
        const val TAG = "SingleCheckImageAndVideoActivity"
        /**
         * Intent and saved-state keys. TAG is also sent as the event sender and must come back in
         * obj1 of the reply for the exit animation to run.
         */
        const val KEY_SHARED_ELEMENTS_PLAYER = "player"
        const val KEY_COLLECTION_ID = "collectionId"
        const val KEY_TAG = "tag"
        const val KEY_SHARED_ELEMENTS_IMAGE_VIEW = "image_view"
        const val KEY_SHARED_ELEMENTS = "shared_element"

        /**
         * Each (view, name) pair becomes a SharedElementModel; a null view or name throws at the
         * !!. The empty pending transition turns off the window animation, so only
         * SharedElementLayout animates.
         */
        fun launch(
            collectionId: String,
            context: Activity,
            vararg sharedElements: Pair<View, String>
        ) {

            val intent = Intent(context, SingleCheckImageAndVideoActivity::class.java)
            val shareElementsList =
                sharedElements.map {
                    SharedElementModel.createSharedElementModel(it.first!!, it.second!!)
                }
            // Stored as Serializable here but read back in initData with
            // getParcelableArrayListExtra under the same key.
            intent.putExtra(KEY_SHARED_ELEMENTS, shareElementsList as Serializable)
            intent.putExtra(KEY_COLLECTION_ID, collectionId)
            intent.putExtra(KEY_TAG, TAG)
            context.startActivity(intent)
            context.overridePendingTransition(0, 0)
        }
    }
    /**
     * Set only when initData gets that far, so initView, more and onEventBus can use these fields
     * only after initData has returned true.
     */
    private lateinit var message: MessageModel
    private lateinit var collectionId: String
    private lateinit var tag: String


    override fun onCreate(savedInstanceState: Bundle?) {
        // Content-transition features must be requested before any content is set, so this comes
        // ahead of super.onCreate and setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)
        window.apply {
            statusBarColor = ContextCompat.getColor(this@SingleCheckImageAndVideoActivity, android.R.color.transparent)
            // Together with the transparent status bar, these flags let the layout draw behind the
            // status and navigation bars.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        setContentView(R.layout.activity_single_check_image_and_video)
        // On failure the activity finishes before the listeners are added and before it registers
        // with EventBus.
        if (!initData(savedInstanceState)) {
            // 获取消息 异常
            Toast.makeText(this,"获取消息失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        initView()
        initListener()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Saved state takes priority over the intent, so a recreated activity restores the id, tag and
     * shared elements it saved itself. Returns false if the id is missing, no collection matches
     * it, the collection has no message, or the message type is neither 1 nor 2. For example, a
     * type 3 message gives false, which leads to a toast and finish.
     */
    private fun initData(savedInstanceState: Bundle?): Boolean {

        var id: String? = null
        if (savedInstanceState != null) {
            id = savedInstanceState.getString(KEY_COLLECTION_ID)
            tag = savedInstanceState.getString(KEY_TAG)
            val models =
                savedInstanceState.getParcelableArrayList<SharedElementModel>(KEY_SHARED_ELEMENTS)
            findViewById<SharedElementLayout>(R.id.share_element)
                .sharedElements = models

        } else {
            id = intent.getStringExtra(KEY_COLLECTION_ID)
            tag = intent.getStringExtra(KEY_TAG)
            val models = intent.getParcelableArrayListExtra<SharedElementModel>(KEY_SHARED_ELEMENTS)
            findViewById<SharedElementLayout>(R.id.share_element)
                .sharedElements = models
        }
        if (id == null) { // 获取消息 异常
            return false
        }
        collectionId = id
        val collectionModel = collectionManager.getCollectionByTargetId(collectionId)
        val data = collectionModel?.message
        data ?: return false
        message = data
        // initView shows type 1 as an image and every other accepted type, which here is only 2,
        // as a video.
        return message.type==1 || message.type==2
    }

    /**
     * 属性的保存，推出后台时候需要
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        // Saves the values initData reads from saved state, including the current shared elements,
        // so the enter and exit animations still match after the activity is recreated.
        outState?.putString(KEY_COLLECTION_ID, collectionId)
        outState?.putString(KEY_TAG, tag)
        outState?.putParcelableArrayList(KEY_SHARED_ELEMENTS, findViewById<SharedElementLayout>(R.id.share_element).sharedElements)
        super.onSaveInstanceState(outState)
    }


    private fun initView() {
        // Exactly one of the three views ends up visible. initListener and onEventBus depend on
        // that when they pick the view to animate.
        if (message.type==1){
            findViewById<MyVideoView>(R.id.video_layout).visibility = View.GONE
            val cellUri = message.media.image.cellUri
            // Web URLs always go to PhotoView through Glide; anything else is treated as a local
            // file path.
            if (Patterns.WEB_URL.matcher(cellUri).matches()){
                findViewById<SubsamplingScaleImageView>(R.id.scale_image).visibility = View.INVISIBLE
                findViewById<PhotoView>(R.id.photo_view).visibility = View.VISIBLE
                loadImage(findViewById<PhotoView>(R.id.photo_view),cellUri!!)
            }else {

                // With inJustDecodeBounds set, decodeFile only fills in the size and no pixels are
                // loaded. Example: a 1080×1920 screen gives a limit of 8,294,400 pixels. A
                // 4000×3000 file (12,000,000) goes to SubsamplingScaleImageView, and a 3000×2000
                // file (6,000,000) goes to PhotoView. If the file cannot be read, both sizes are
                // -1, the product is 1 and PhotoView is used.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(cellUri, options)
                val width = options.outWidth
                val height = options.outHeight

                //如果图片像素数大于屏幕的4倍则使用 SubsamplingScaleImageView 加载
                if (width * height > DeviceUtils.width * DeviceUtils.height * 2 * 2) {
                    findViewById<SubsamplingScaleImageView>(R.id.scale_image).visibility = View.VISIBLE
                    findViewById<PhotoView>(R.id.photo_view).visibility = View.INVISIBLE
                    loadScaleImage(findViewById<SubsamplingScaleImageView>(R.id.scale_image),cellUri!!)
                } else {
                    findViewById<SubsamplingScaleImageView>(R.id.scale_image).visibility = View.INVISIBLE
                    findViewById<PhotoView>(R.id.photo_view).visibility = View.VISIBLE
                    loadImage(findViewById<PhotoView>(R.id.photo_view),cellUri!!)
                }
            }

        }else{
            findViewById<MyVideoView>(R.id.video_layout).visibility = View.VISIBLE
            findViewById<SubsamplingScaleImageView>(R.id.scale_image).visibility = View.INVISIBLE
            findViewById<PhotoView>(R.id.photo_view).visibility = View.INVISIBLE
            // The video's own cellUri is handed to Glide for the thumbnail. The whole MyVideoView,
            // not just the thumbnail, becomes the shared element.
            findViewById<MyVideoView>(R.id.video_layout).setVideoData(message)
            val imageVideoThumb = findViewById<MyVideoView>(R.id.video_layout).videoThumb
            val realUrl = message.media.video.cellUri // 视频real url
            val view = findViewById<MyVideoView>(R.id.video_layout)
            loadImageForVideo(imageVideoThumb,realUrl!!,view)

        }

    }

    private fun initListener() {
        // A tap on the back icon or on any content view goes through onBackPressed, so every exit
        // uses the delayed-finish and return-animation handshake.
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        findViewById<PhotoView>(R.id.photo_view).setOnClickListener {
            onBackPressed()
        }
        findViewById<SubsamplingScaleImageView>(R.id.scale_image).setOnClickListener {
            onBackPressed()
        }
        findViewById<MyVideoView>(R.id.video_layout).setOnClickListener {
            onBackPressed()
        }

        // Long-press listeners consume the event themselves, so the value returned by more is not
        // used here.
        findViewById<PhotoView>(R.id.photo_view).setOnLongClickListener {
            more()
            return@setOnLongClickListener true
        }
        findViewById<SubsamplingScaleImageView>(R.id.scale_image).setOnLongClickListener {
            more()
            return@setOnLongClickListener true
        }
        findViewById<MyVideoView>(R.id.video_layout).setOnLongClickListener {
            more()
            return@setOnLongClickListener true
        }


    }

    //更多
    private fun more():Boolean{
        // The dialog has one option at position 0, and it is shown for videos too. The message is
        // first prepared by MediaDownloader, then saved with savePhoto. The progress dialog is
        // dismissed on each outcome: save succeeded, save failed, or download failed.
        val dialog = ListDialog.newInstance("图片操作", arrayListOf("保存图片"))
        dialog.setListener { item, position ->
            when (position) {

                0 -> {
                    showProgress("")
                    MediaDownloader.INSTANCE.prepareMessage(this.message) { ok, data ->
                        if (ok && data != null) {
                            data.savePhoto { ok, path ->
                                dismissProgress()
                                if (ok) {
                                    Toast.makeText(this,"文件保存成功",Toast.LENGTH_SHORT).show()
                                } else {
                                    //保存到系统相册失败
                                    Toast.makeText(this,"文件保存失败",Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            dismissProgress()
                            Toast.makeText(this,"文件下载失败",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        dialog.onlyShow(this,"listDialog")
        return true
    }

    /**
     * Shared by all three loaders. Only the first call points the shared element at its view and
     * hooks the enter animation to the load result. Later calls only load content.
     */
    private var isStartAnim = false
    //使用 glide 加载视频缩略图，加载完成后开始启动动画
    fun loadImageForVideo(imageView:ImageView, image: String, view: View){
        if (!isStartAnim) {
            isStartAnim = true
            findViewById<SharedElementLayout>(R.id.share_element).setToSharedElementsView(
                KEY_SHARED_ELEMENTS_IMAGE_VIEW, view
            )
            ImageLoader.loadImage(imageView, object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    findViewById<SharedElementLayout>(R.id.share_element).startAnimator(0F, 1F, 0L)
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    findViewById<SharedElementLayout>(R.id.share_element).startAnimator(0F, 1F, 0L)
                    return false
                }

            }, image)
        }else {
            // Once the animation is set up, the thumbnail is loaded without any listener.
            imageView.loadImageExt(image)
        }


    }

    //使用 glide 加载图片，加载完成后开始启动动画
    fun loadImage(imageView: ImageView, image: String){
        // Made visible here because the shared-element target has to be on screen when the
        // animation measures it.
        imageView.visibility = View.VISIBLE
        if (!isStartAnim) {
            isStartAnim = true
            findViewById<SharedElementLayout>(R.id.share_element).setToSharedElementsView(
                KEY_SHARED_ELEMENTS_IMAGE_VIEW, imageView
            )
            ImageLoader.loadImage(imageView, object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Same 0F to 1F call as on success, so the entering view appears even when
                    // Glide fails.
                    findViewById<SharedElementLayout>(R.id.share_element).startAnimator(0F, 1F, 0L)
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    findViewById<SharedElementLayout>(R.id.share_element).startAnimator(0F, 1F, 0L)
                    return false
                }

            }, image)
        }else{
            imageView.loadImageExt(image)
        }

    }

    //使用 glide 加载大图，加载完成后开始启动动画
    fun loadScaleImage(imageView: SubsamplingScaleImageView, image: String) {
        if (!isStartAnim) {
            isStartAnim = true
            findViewById<SharedElementLayout>(R.id.share_element).setToSharedElementsView(
                KEY_SHARED_ELEMENTS_IMAGE_VIEW,
                imageView
            )

            imageView.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
                override fun onTileLoadError(e: Exception?) {
                }

                override fun onImageLoaded() {
                }

                override fun onImageLoadError(e: Exception?) {
                    findViewById<SharedElementLayout>(R.id.share_element)
                        .startAnimator(0F, 1F, 0L)
                }

                // The animation starts on onReady, once the view can show the image scaled. It
                // also starts on onImageLoadError, so the page does not stay stuck.
                override fun onReady() {
                    findViewById<SharedElementLayout>(R.id.share_element)
                        .startAnimator(0F, 1F, 0L)
                }

                override fun onPreviewLoadError(e: Exception?) {

                }

                override fun onPreviewReleased() {

                }
            })
        }


        // ImageSource.uri is given the local path picked in initView, since web URLs never reach
        // this method.
        imageView.setImage(ImageSource.uri(image))

    }


    /**
     * Fallback exit without animation, used when no reply to the return request comes within the
     * delay.
     */
    private val runnableFinish = Runnable {
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * super is not called, so the system does not finish the activity right away. The delayed
     * finish is posted before the event is sent, so a reply that arrives at once can still cancel
     * it with removeCallbacks.
     */
    override fun onBackPressed() {
        //由于可能发生shareElement过度未执行，所以需要延时finish
        findViewById<SharedElementLayout>(R.id.share_element).postDelayed(runnableFinish, 300)
        //失败也延时300，留出时间给接收方回消息,不取消延时消息
        EventBus.getDefault().post(
            Event(
                "share_element_request_return",
                TAG,
                collectionId
            )
        ) //给接收方发送request
    }



    //回退，收到接收方的回退数据(action匹配成功\存在view)，就启动shareElement返回的动画
    // 第二个参数为shareElement的返回
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Acts only on the return-position notice whose obj1 equals TAG, so replies meant for
        // other pages are ignored. The target view is picked again here, because initView may have
        // chosen PhotoView or SubsamplingScaleImageView.
        when (event.action) {
            "share_element_notice_return_position" -> {
                event.obj1?.let {
                    if (TextUtils.equals(it as String, TAG)) {
                        // 匹配的page
                        if (message.type==1) {
                            // PhotoView is visible for web URLs and smaller local files, and the
                            // scale view is visible for local files over the size limit.
                            if (findViewById<PhotoView>(R.id.photo_view).visibility == View.VISIBLE){
                                findViewById<SharedElementLayout>(R.id.share_element).setToSharedElementsView(
                                    KEY_SHARED_ELEMENTS_IMAGE_VIEW,
                                    findViewById<PhotoView>(R.id.photo_view)
                                )
                            }else{
                                findViewById<SharedElementLayout>(R.id.share_element).setToSharedElementsView(
                                    KEY_SHARED_ELEMENTS_IMAGE_VIEW,
                                    findViewById<SubsamplingScaleImageView>(R.id.scale_image)
                                )
                            }
                        } else {
                            findViewById<SharedElementLayout>(R.id.share_element).setToSharedElementsView(
                                KEY_SHARED_ELEMENTS_IMAGE_VIEW,
                                findViewById<MyVideoView>(R.id.video_layout)
                            )
                        }
                        // obj2 may be null. The models are still passed to
                        // setDataForOutSharedElement, and the layout is then switched to its alpha
                        // mode instead of a position-based return.
                        val sharedElementModel = event.obj2 as SharedElementModel?
                        SharedElementModel.setDataForOutSharedElement(
                            sharedElementModel,
                            findViewById<SharedElementLayout>(R.id.share_element).sharedElements
                        )
                        if (sharedElementModel == null) {
                            //pageSwitch
                            findViewById<SharedElementLayout>(R.id.share_element).setAlpha(true)
                        }
                        // Cancels the 300 ms fallback so the activity finishes only when the exit
                        // animation ends.
                        findViewById<SharedElementLayout>(R.id.share_element).removeCallbacks(
                            runnableFinish
                        )
                        // Called for image messages too, where the video view is hidden.
                        findViewById<MyVideoView>(R.id.video_layout).pause()
                        // Runs the entry values backwards, from 1F to 0F, and finishes with no
                        // window transition when the animation ends.
                        findViewById<SharedElementLayout>(R.id.share_element).startAnimator(1F,0F,0L,object : AnimatorListenerAdapter(){
                            override fun onAnimationEnd(animation: Animator?) {
                                finish()
                                overridePendingTransition(0, 0)
                            }
                        })
                    }
                }


            }
        }
    }
}

/*
 * Shows a voiceimg post's items full screen in a pager, one page per item. The items come from one
 * of two sources: online content looked up by id through the voiceimg manager, or a local list of
 * media passed in the intent. onCreate picks the source and sets isOnline, and every adapter
 * method and showContent branch on that flag. DetailAdapter builds one view per page and tracks
 * the primary one; showContent then sets up the audio or video controller for that page. The first
 * page is shown on first window focus, and each later page on selection, after the shared
 * AudioPlayer is released.
 */
package com.velrito.qchat.voiceimg.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.downloadAndSetImage
import com.velrito.qchat.common.loadBigImage
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.component.CollapsedTextView
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.widget.BaseAnimCloseView
import com.velrito.qchat.ui.widget.ScaleDissmissView
import com.velrito.qchat.voiceimg.AudioPlayer
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.dialog.VoiceimgOptionsDialog
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgAudioController
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgMediaController
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgVideoPlayView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VoiceimgDetailActivity : BaseActivity() {

    /**
     * Stays null in local mode, or when the manager returns nothing for the id.
     */
    private var model: VoiceimgModel? = null
    private lateinit var adapter: DetailAdapter
    /**
     * Only one of onlineData and localData is assigned in onCreate, and isOnline tells which one
     * is read.
     */
    private lateinit var onlineData: ArrayList<VIContentModel>
    private var localData: ArrayList<VoiceimgMediaModel> = ArrayList()
    /**
     * Starting page taken from the intent, defaulting to 0; onWindowFocusChanged shows it.
     */
    private var index: Int = 0
    private var isOnline: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceimg_detail)
        index = intent.getIntExtra(EXTRA_VOICE_IMG_INDEX, 0)
        val voiceimgId = intent.getStringExtra(EXTRA_VOICE_IMG_ID)
        val medias: Any? = intent.getSerializableExtra(EXTRA_VOICE_IMG_MEDIAS)
        adapter = DetailAdapter()
        // A non-empty id takes precedence, so any medias extra is ignored when an id is present.
        if (!TextUtils.isEmpty(voiceimgId)) {
            model = voiceimgManager.getVoiceimg(voiceimgId)
            // isOnline stays false unless both the model and its contents exist.
            if (model != null && model!!.contents != null) {
                onlineData = model!!.contents!!
                isOnline = true
            }
        } else if (medias != null) {
            localData = medias as ArrayList<VoiceimgMediaModel>
            isOnline = false
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<ViewPager>(R.id.voiceimg_detail_pager).adapter = adapter
        // The jump to the start page is made before the listener is added, so no onPageSelected
        // fires for it; the first display is left to onWindowFocusChanged.
        findViewById<ViewPager>(R.id.voiceimg_detail_pager).setCurrentItem(index, false)
        findViewById<ViewPager>(R.id.voiceimg_detail_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Releasing the shared player first stops the previous page's audio before the
                // next page's controller is set up.
                AudioPlayer.INSTANCE.release()
                showContent(position)
            }

        })

        // Releasing the picture in the swipe-to-dismiss view closes the screen.
        findViewById<ScaleDissmissView>(R.id.dissmiss_view).setAnimClose(
                object : BaseAnimCloseView.IAnimClose {
                    override fun onPictureClick() {
                    }

                    override fun onPictureRelease(view: View) {
                        finish()
                    }
                }
        )

        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this)
    }

    /**
     * Lets the first-focus display run once, so later focus changes such as a dialog closing don't
     * reset the controllers.
     */
    private var isFirstOpen: Boolean = true
    /**
     * showContent reads adapter.primaryItem, which the ViewPager assigns while populating pages;
     * waiting for first focus, after the first layout pass, lets the video branch find the page
     * view.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (isFirstOpen && hasFocus && adapter.count > 0) {
            showContent(index)
            isFirstOpen = false
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // The player is shared, so it is released here to stop playback once the screen is gone.
        AudioPlayer.INSTANCE.release()
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    private fun showContent(position: Int) {
        val account = accountManager.currentAccount
        val phone = account?.phone
        if (isOnline) {
            findViewById<TextView>(R.id.count).text = "${position + 1}/${onlineData.size}"
            val content = onlineData.get(position)
            // In online mode audio is checked before video, so an item that has both gets the
            // audio controller.
            if (!content.audio.isNullOrEmpty()) {
                findViewById<VoiceimgAudioController>(R.id.audio_controller).visibility = View.VISIBLE
                findViewById<VoiceimgMediaController>(R.id.video_controller).visibility = View.GONE
                findViewById<VoiceimgAudioController>(R.id.audio_controller).reset()
                findViewById<VoiceimgAudioController>(R.id.audio_controller).setPlayPath(content.audio!!, content.duration.toFloat(), true)
            } else if (!content.video.isNullOrEmpty()) {
                findViewById<VoiceimgMediaController>(R.id.video_controller).visibility = View.VISIBLE
                findViewById<VoiceimgAudioController>(R.id.audio_controller).visibility = View.GONE
                findViewById<VoiceimgMediaController>(R.id.video_controller).reset()
                // The video page gets its content and controller only if it is already the
                // adapter's primary item; otherwise the controller is just reset.
                val item = adapter.primaryItem
                if (item is VoiceimgVideoPlayView) {
                    item.setContent(content, false)
                    item.setMediaController(findViewById(R.id.video_controller))
                }
            } else {
                findViewById<VoiceimgAudioController>(R.id.audio_controller).visibility = View.INVISIBLE
                findViewById<VoiceimgMediaController>(R.id.video_controller).visibility = View.INVISIBLE
            }

            // The caption and the options button only appear in online mode with a loaded model;
            // the caption is hidden when the text is empty.
            if (model != null) {
                if (TextUtils.isEmpty(model!!.text)) {
                    findViewById<CollapsedTextView>(R.id.text).visibility = View.INVISIBLE
                } else {
                    findViewById<CollapsedTextView>(R.id.text).visibility = View.VISIBLE
                    findViewById<CollapsedTextView>(R.id.text).text = model!!.text
                    findViewById<CollapsedTextView>(R.id.text).clickingSuffix {
                        // Tapping the caption's suffix opens the comments for the whole post, not
                        // for the current item.
                        VoiceimgCommentActivity.launch(it.context, model!!.id)
                    }
                }
                findViewById<ImageView>(R.id.more).setOnClickListener {
                    // The listener is rebuilt on every page change, so the options dialog always
                    // gets the item that is currently shown.
                    showVoiceimgOptionsDialog(content)
                }
                findViewById<ImageView>(R.id.more).visibility = View.VISIBLE

            }

        } else {
            findViewById<TextView>(R.id.count).text = "${position + 1}/${localData.size}"
            val media = localData.get(position)
            // media type 3 is a video
            if (media.mediaType == 3) {
                findViewById<VoiceimgMediaController>(R.id.video_controller).visibility = View.VISIBLE
                findViewById<VoiceimgAudioController>(R.id.audio_controller).visibility = View.GONE
                findViewById<VoiceimgMediaController>(R.id.video_controller).reset()
                val item = adapter.primaryItem
                if (item is VoiceimgVideoPlayView) {
                    item.setContent(media, false)
                    item.setMediaController(findViewById(R.id.video_controller))
                }
            } else if (!TextUtils.isEmpty(media.audioPath)) {
                findViewById<VoiceimgAudioController>(R.id.audio_controller).visibility = View.VISIBLE
                findViewById<VoiceimgMediaController>(R.id.video_controller).visibility = View.GONE
                findViewById<VoiceimgAudioController>(R.id.audio_controller).reset()
                findViewById<VoiceimgAudioController>(R.id.audio_controller).setPlayPath(media.audioPath, media.audioDuration, false)
            } else {
                findViewById<VoiceimgAudioController>(R.id.audio_controller).visibility = View.INVISIBLE
                findViewById<VoiceimgMediaController>(R.id.video_controller).visibility = View.INVISIBLE
            }
            // Local media has no post model, so the options button and caption are always hidden.
            findViewById<ImageView>(R.id.more).visibility = View.INVISIBLE
            findViewById<CollapsedTextView>(R.id.text).visibility = View.INVISIBLE
        }

    }

    /**
     * Returns early with a toast if the current account's phone is already in likes. With no
     * account, the literal "error" is looked up instead.
     */
    private fun likeVoiceimg(voiceimg: VoiceimgModel) {
        val account = accountManager.currentAccount
        val phone = account?.phone ?: "error"
        if (voiceimg.likes?.contains(phone) == true) {
            Toast.makeText(this, "已经赞过了", Toast.LENGTH_SHORT).show()
            return
        }

        // The progress indicator is dismissed in the callback on both the success and the failure
        // path.
        showProgress("正在处理...")
        voiceimgManager.likeVoiceimg(voiceimg) { isSuccess, message ->
            if (isSuccess) {
                // Fetches the post again after success with an empty callback, so the manager's
                // copy is refreshed while this screen ignores the result.
                voiceimgManager.getVoiceimg(voiceimg.id) { _, _ ->
                }
                Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show()
            } else {
                // Shows the server message when there is one and a fixed text otherwise.
                Toast.makeText(this, message ?: "点赞失败", Toast.LENGTH_SHORT).show()
            }
            dismissProgress()
        }
    }


    /**
     * The dialog's listener receives the entered text, sends it, and then closes the dialog.
     */
    private fun showCommentDialog(voiceimgModel: VoiceimgModel) {
        var dialog = EditCommentDialog()
        dialog.setListener {
            commentVoiceimg(voiceimgModel, it)
            dialog.close()
        }
        dialog.show(supportFragmentManager, "CommentVoiceimg")
    }

    /**
     * Follows the same flow as likeVoiceimg: progress, send, refetch on success, toast, then
     * dismiss.
     */
    private fun commentVoiceimg(voiceimg: VoiceimgModel, comment: String) {
        showProgress("正在处理...")
        voiceimgManager.sendVoiceimgComment(comment, voiceimg.id) { isSuccess, message ->
            if (isSuccess) {
                voiceimgManager.getVoiceimg(voiceimg.id) { _, _ ->
                }
                Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, message ?: "评论失败", Toast.LENGTH_SHORT).show()
            }
            dismissProgress()
        }
    }

    /**
     * Does nothing without a model, which is always the case in local mode.
     */
    fun showVoiceimgOptionsDialog(content: VIContentModel) {
        if (model != null) {
            VoiceimgOptionsDialog(this, content, model!!.sender).show()
        }
    }

    /**
     * Each page object is the page's view itself, which isViewFromObject, setPrimaryItem and
     * destroyItem all rely on.
     */
    inner class DetailAdapter : PagerAdapter() {

        /**
         * The page the pager currently shows; set only by setPrimaryItem and read by showContent.
         */
        var primaryItem: View? = null
            private set

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            // Reads whichever list onCreate assigned.
            return if (isOnline) onlineData.size else localData.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View
            if (isOnline) {
                val media = onlineData[position]
                // Video pages are created empty; showContent later gives them content. An ext of
                // "gif", in any case, gets a plain ImageView, and everything else gets the
                // zoomable subsampling view.
                if (!TextUtils.isEmpty(media.video)) {
                    view = VoiceimgVideoPlayView(container.context)
                } else if ("gif".equals(media.ext, true)) {
                    view = ImageView(container.context)
                    view.setBackgroundColor(Color.BLACK)
                    view.loadImage(media.image)
                } else {
                    view = SubsamplingScaleImageView(container.context)
                    view.setBackgroundColor(Color.BLACK)
                    view.downloadAndSetImage(media.image)
                }
            } else {
                // Local media are chosen by the numeric mediaType, and the image is loaded from
                // filePath rather than downloaded.
                val media = localData.get(position)
                // media type 3 is a video, 2 an animated image
                if (media.mediaType == 3) {
                    view = VoiceimgVideoPlayView(container.context)
                } else if (media.mediaType == 2) {
                    view = ImageView(container.context)
                    view.setBackgroundColor(Color.BLACK)
                    view.loadImage(media.filePath)
                } else {
                    view = SubsamplingScaleImageView(container.context)
                    view.setBackgroundColor(Color.BLACK)
                    view.loadBigImage(media.filePath)

                }
            }

            // Tapping any page toggles the top and bottom bars together, using the top bar's
            // visibility as the state.
            view.setOnClickListener {
                val top = findViewById<ConstraintLayout>(R.id.ops_top)
                val bottom = findViewById<ConstraintLayout>(R.id.ops_bottom)
                if (top.visibility == View.VISIBLE) {
                    top.visibility = View.GONE
                    bottom.visibility = View.GONE
                } else {
                    top.visibility = View.VISIBLE
                    bottom.visibility = View.VISIBLE
                }
            }
            // The same view is added and returned, so isViewFromObject's equality check matches
            // it.
            container.addView(view)
            return view
        }


        /**
         * The pager calls this repeatedly, and the inequality check makes it act only on an actual
         * change: the old video page is told it is hidden and the new one that it is visible.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            if (primaryItem != obj) {
                if (primaryItem != null && primaryItem is VoiceimgVideoPlayView) {
                    (primaryItem as VoiceimgVideoPlayView).setUserVisable(false)
                }
                primaryItem = obj as View
                if (primaryItem is VoiceimgVideoPlayView) {
                    (primaryItem as VoiceimgVideoPlayView).setUserVisable(true)
                }
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the view that instantiateItem added and returned as the page object.
            container.removeView(obj as View)
        }
    }


    /**
     * Delivered on the main thread and dispatched on the event's action string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_voiceimg_info_changed" -> {
            }
        }
    }

    companion object {

        /**
         * Intent extra keys shared by the launch helpers and onCreate.
         */
        val EXTRA_VOICE_IMG_ID = "extra_voice_img_id"
        val EXTRA_VOICE_IMG_MEDIAS = "extra_voice_img_medias"
        val EXTRA_VOICE_IMG_INDEX = "extra_voice_img_index"

        /**
         * Opens the screen in online mode; onCreate looks the post up by this id.
         */
        fun launch(context: Activity, id: String, index: Int) {
            val intent = Intent(context, VoiceimgDetailActivity::class.java)
            intent.putExtra(EXTRA_VOICE_IMG_ID, id)
            intent.putExtra(EXTRA_VOICE_IMG_INDEX, index)
            context.startActivity(intent)
        }

        /**
         * Opens the screen in local mode; the list travels as a Serializable extra and onCreate
         * casts it back to an ArrayList of VoiceimgMediaModel.
         */
        fun launch(context: Activity, medias: ArrayList<VoiceimgMediaModel>, index: Int) {
            val intent = Intent(context, VoiceimgDetailActivity::class.java)
            intent.putExtra(EXTRA_VOICE_IMG_MEDIAS, medias)
            intent.putExtra(EXTRA_VOICE_IMG_INDEX, index)
            context.startActivity(intent)
        }
    }
}

/*
 * Collects the text, photos, one video and one voice clip for a new moment in a circle, then
 * publishes it. The activity is started through launch with a circle id and resolves that id to a
 * CircleModel. The camera, photo and voice pickers send their results back as EventBus events,
 * which onEventBus stores in the adapter and fields. momentPublish then validates the content and
 * turns the stored media into MediaModel entries in the background. It hands them to circleManager
 * and closes on success.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.camera.MultiSelectCameraFragment
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.GridItemDecoration
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.show
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.voice.ui.VoiceReplyDialog

import java.io.File

import kotlinx.android.synthetic.main.activity_moment_publish.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MomentPublishActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * These action strings are passed to the photo and camera pickers and come back as the
         * event action that onEventBus matches.
         */
        const val EVENT_PREPARE_CAMERA_MOMENT = "event_prepare_camera_moment"
        const val EVENT_PREPARE_PHOTO_MOMENT = "event_prepare_photo_moment"

        fun launch(context: Context, circleId: String) {
            val intent = Intent(context, MomentPublishActivity::class.java)
            intent.putExtra("circle_id", circleId)
            context.startActivity(intent)
        }
    }

    /**
     * Holds PhotoModel items from the photo picker and String paths from the camera, mixed in one
     * list; momentPublish branches on each item's type.
     */
    private lateinit var photoAdapter: PhotoAdapter

    /**
     * Set together from the voice event and cleared together by the audio delete button; the
     * duration is in milliseconds, as the seconds label divides it by 1000.
     */
    private var audioFile: File? = null
    private var audioDuration: Long = 0L
    /**
     * Non-null while a video is attached; while it is set, both pickers refuse to open, so a video
     * and new images are never picked together.
     */
    private var videoPath: String? = null

    private var circle: CircleModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_publish)

        val circleId = intent.getStringExtra("circle_id")
        // May be null when the id resolves to nothing; momentPublish then finishes without
        // sending, and the voice button does nothing.
        circle = circleManager.getCircle(circleId)

        // The adapter's remove callback drops the tapped item and rechecks the publish button.
        photoAdapter = PhotoAdapter {
            photoAdapter.remove(it)
            checkPublishEnable()
        }
        // Vertical scrolling is turned off and nested scrolling is disabled below, so the grid
        // never scrolls on its own.
        val layoutManager = object : GridLayoutManager(this@MomentPublishActivity, 3) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        publish_images.layoutManager = layoutManager
        publish_images.adapter = photoAdapter
        publish_images.isNestedScrollingEnabled = false
        publish_images.addItemDecoration(GridItemDecoration(3, DeviceUtils.dp2Px(this@MomentPublishActivity, 2f)))

        (title_bar as TitleBar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(view: View) {
                this@MomentPublishActivity.finish()
            }
        })
        // The keyboard is shown after a short delay so the view is laid out and focusable first.
        publish_text.postDelayed({ publish_text.showKeyboard() }, 200)
        publish_text.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                checkPublishEnable()
            }
        })
        publish.setOnClickListener(this)
        camera.setOnClickListener(this)
        photo.setOnClickListener(this)
        audio.setOnClickListener(this)
        video_delete.setOnClickListener(this)
        audio_delete.setOnClickListener(this)
        checkPublishEnable()
        // Registered here and unregistered in onDestroy, so picker results are only received while
        // this activity exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        // Every handled click hides the keyboard first, so pickers and dialogs open over an
        // uncovered screen.
        publish_text.hideKeyboard()
        when(v?.id) {
            R.id.publish -> momentPublish()
            R.id.camera -> startCapturingCamera()
            R.id.photo -> startSelectingPhoto()
            R.id.audio -> startRecordingAudio()
            R.id.video_delete -> {
                videoPath = null
                publish_video.visibility = View.GONE
                checkPublishEnable()
            }
            R.id.audio_delete -> {
                audioFile = null
                audioDuration = 0L
                publish_audio.visibility = View.GONE
                checkPublishEnable()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "prepare_publish_audio_moment" -> {
                // The voice event carries the file in obj1, replacement text in obj2 and the
                // duration in obj3; for example, 45300 ms shows as "45s" because of integer
                // division.
                if (event.obj1 != null) {
                    audioFile = event.obj1 as File
                    publish_text.setText(event.obj2 as String)
                    publish_text.setSelection(publish_text.length())
                    audioDuration = event.obj3 as Long
                    publish_audio.visibility = View.VISIBLE
                    audio_duration.text = "${(audioDuration / 1000)}s"
                    checkPublishEnable()
                }
            }

            EVENT_PREPARE_PHOTO_MOMENT -> {
                // A List adds images to the grid, while a single PhotoModel is taken as a video
                // whose data path serves as both the cover and the path sent.
                if (event.obj1 != null) {
                    if (event.obj1 is List<*>) {
                        publish_images.visibility = View.VISIBLE
                        photoAdapter.addAll(event.obj1 as List<PhotoModel>)
                    } else if (event.obj1 is PhotoModel) {
                        publish_video.visibility = View.VISIBLE
                        event.obj1.let {
                            video_cover.loadImage((it as PhotoModel).data)
                            videoPath = it.data
                        }
                    }
                    checkPublishEnable()
                }
            }

            EVENT_PREPARE_CAMERA_MOMENT -> {
                // The camera returns plain String paths, either a list of photos or one video
                // path.
                if (event.obj1 != null) {
                    if (event.obj1 is List<*>) {
                        publish_images.visibility = View.VISIBLE
                        photoAdapter.addAll(event.obj1 as List<String>)
                    } else if (event.obj1 is String) {
                        publish_video.visibility = View.VISIBLE
                        event.obj1.let {
                            video_cover.loadImage(it as String)
                            videoPath = it
                        }
                    }
                    checkPublishEnable()
                }
            }
        }
    }

    private fun momentPublish() {
        if (!checkPublish()) {
            return
        }
        // The progress dialog is only shown once the circle is known, so an early finish leaves
        // nothing on screen.
        val target = circle ?: return finish()
        showProgress()
        val text = publish_text.text.toString()
        // The media list is built off the main thread in this order: images, then the video, then
        // the audio. The UI text is read beforehand on the main thread.
        doAsync({
            runOnUiThread {
                dismissProgress()
                Toast.makeText(this@MomentPublishActivity, "发送失败", Toast.LENGTH_SHORT).show()
            }
        }) {
            val imageMedias = mutableListOf<MediaModel>()
            photoAdapter.items.forEach {
                if (it is PhotoModel) {
                    imageMedias.add(MediaFactory.createForImage(it, false))
                } else if (it is String) {
                    imageMedias.add(MediaFactory.createForImage(it))
                }
            }
            videoPath?.let {
                imageMedias.add(MediaFactory.createForVideo(it))
            }
            audioFile?.let {
                imageMedias.add(MediaFactory.createForAudio(it, null, audioDuration))
            }
            // The result is handled through uiThread, so the toast, dismissing the progress dialog
            // and finish run on the main thread.
            circleManager.sendMoment(imageMedias, text, target) { success, msg ->
                uiThread {
                    dismissProgress()
                    if (success) {
                        Toast.makeText(this@MomentPublishActivity, "发送成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@MomentPublishActivity, msg ?: "发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun startSelectingPhoto() {
        if (videoPath != null) {
            Toast.makeText(this, "已有一个视频，若要重新选择请先删除该视频", Toast.LENGTH_SHORT).show()
        } else {
            // The picker may only return the remaining room out of nine; for example, with 4 items
            // already in the grid, up to 5 more can be chosen.
            val maxCount = 9 - photoAdapter.itemCount
            if (maxCount <= 0) {
                Toast.makeText(this, "图片选择已达上限", Toast.LENGTH_SHORT).show()
            } else {
                MultiSelectPhotoFragment.newInstance(EVENT_PREPARE_PHOTO_MOMENT, "确定", maxCount, true).show(this)
            }
        }
    }

    private fun startCapturingCamera() {
        if (videoPath != null) {
            Toast.makeText(this, "已有一个视频，若要重新选择请先删除该视频", Toast.LENGTH_SHORT).show()
        } else {
            // The same nine-item limit as the photo picker, counted over everything already in the
            // grid.
            val maxCount = 9 - photoAdapter.itemCount
            if (maxCount <= 0) {
                Toast.makeText(this, "图片选择已达上限", Toast.LENGTH_SHORT).show()
            } else {
                MultiSelectCameraFragment.newInstance(EVENT_PREPARE_CAMERA_MOMENT, maxCount, true, instantSave = configManager.autoSaveFileToAlbumWhenUseCanera).show(this)
            }
        }
    }

    private fun startRecordingAudio() {
        // Only one voice clip is allowed, and audio delete must clear it before another can be
        // recorded.
        if (audioFile != null) {
            Toast.makeText(this, "只能发布一个语音", Toast.LENGTH_SHORT).show()
        } else {
            circle?.let {
                VoiceReplyDialog.newInstance(it.avatar, it.name, 1, 60L)
                        .show(supportFragmentManager, "VoiceReplyDialog")
            }
        }
    }

    /**
     * The publish button is always enabled; the content rules are checked only when publish is
     * tapped.
     */
    private fun checkPublishEnable() {
        publish.isEnabled = true
    }

    /**
     * Length rules apply only when there is no media: with no photos, video or audio, "abc" (3
     * trimmed characters) is rejected for being under 10, and more than 400 is rejected. With one
     * photo attached, even empty text passes.
     */
    private fun checkPublish(): Boolean {
        if (videoPath == null && audioFile == null && photoAdapter.itemCount == 0) {
            if (publish_text.text.trim().length < 10) {
                Toast.makeText(this@MomentPublishActivity, "发布内容不能少于10个字符", Toast.LENGTH_SHORT).show()
                return false
            } else if (publish_text.text.trim().length > 400) {
                Toast.makeText(this@MomentPublishActivity, "发布内容不能超过400个字符", Toast.LENGTH_SHORT).show()
                return false
            }
        }
        return true
    }

}

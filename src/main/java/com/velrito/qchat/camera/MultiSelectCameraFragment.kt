/*
 * Drives a camera screen that captures photos and short videos into a selection shared with the
 * host activity through an activity-scoped PhotoViewModel. The shutter callbacks start captures,
 * and the camera listener routes the results through onPicture or onVideo into addPhotoItem. The
 * capturingPicture and capturingVideo flags keep at most one capture in flight at a time. The
 * action string picks the variant: the voiceimg action adds aspect-ratio modes, cropping and a
 * timer. The moment action allows video only with an empty selection, and on confirm or finish the
 * selected paths are posted on the EventBus or handed to an editor.
 */
package com.velrito.qchat.camera

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.graphics.Bitmap
import android.graphics.Color

import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.QCameraView
import com.otaliastudios.cameraview.SessionType
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.save
import com.velrito.qchat.common.savePhoto
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.util.L
import com.velrito.qchat.component.CameraShutter
import com.velrito.qchat.photo.MultiSelectMediaActivity
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgEditActivity
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.math.min

import kotlinx.android.synthetic.main.fragment_multi_select_camera.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Also the click handler for the flash, camera-facing and confirm/cancel views; onViewCreated
 * registers it on each of them.
 */
class MultiSelectCameraFragment : Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "MultiSelectCameraFragment"

        private const val ARGUMENT_IMAGE_ONLY = "argument_image_only"
        private const val ARGUMENT_WITH_PHOTO = "argument_with_photo"
        private const val ARGUMENT_MAX_COUNT = "argument_max_count"
        private const val ARGUMENT_BACK_CAMERA = "argument_back_camera"
        private const val ARGUMENT_EVENT_ACTION = "argument_event_action"
        private const val ARGUMENT_INSTANT_SAVE = "argument_instant_save"

        /**
         * Build the fragment only through this method: onCreate reads every argument back with
         * arguments!!, so a fragment created without this bundle crashes.
         */
        fun newInstance(
            action: String,
            maxCount: Int = 9,
            backCamera: Boolean = false,
            imageOnly: Boolean = false,
            withPhoto: Boolean = false,
            instantSave: Boolean = false
        ): MultiSelectCameraFragment {
            val args = Bundle()
            val fragment = MultiSelectCameraFragment()
            args.putString(ARGUMENT_EVENT_ACTION, action)
            args.putInt(ARGUMENT_MAX_COUNT, maxCount)
            args.putBoolean(ARGUMENT_BACK_CAMERA, backCamera)
            args.putBoolean(ARGUMENT_IMAGE_ONLY, imageOnly)
            args.putBoolean(ARGUMENT_WITH_PHOTO, withPhoto)
            args.putBoolean(ARGUMENT_INSTANT_SAVE, instantSave)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Scoped to the activity, so the adapter, this fragment and the host share one selection;
     * onCreate clears it each time the fragment is created.
     */
    lateinit var viewModel: PhotoViewModel

    private lateinit var adapter: CameraCaptureAdapter

    var action: String = ""

    private var maxCount = 0

    private var backCamera = false

    private var withPhoto = false

    var imageOnly = false

    var instantSave = false

    /**
     * Animates flash_toggle_layout's width in pixels between 0 and flashToggleWidth; its update
     * listener writes each value into the layout params.
     */
    private lateinit var animator: ValueAnimator

    /**
     * Natural width of the flash option strip, measured once in onViewCreated before it is
     * collapsed to 0.
     */
    private var flashToggleWidth = 0

    /**
     * Tracks the intended expanded state, flipped as soon as an animation starts rather than when
     * it ends.
     */
    private var flashToggleShown: Boolean = false

    /**
     * Set in capturePhoto and cleared when the picture arrives; while set, new captures and camera
     * switching are refused and a delivered video is dropped.
     */
    private var capturingPicture: Boolean = false

    /**
     * Set in captureVideo and cleared when the video file arrives; while set, a delivered picture
     * is dropped.
     */
    private var capturingVideo: Boolean = false

    private lateinit var rxPermissions: RxPermissions

    /**
     * Subscription of the recording timer, held so onStopCapturingVideo and onDestroyView can stop
     * it.
     */
    var dispose: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads each flag back from the bundle written by newInstance.
        arguments!!.let {
            action = it.getString(ARGUMENT_EVENT_ACTION)
            maxCount = it.getInt(ARGUMENT_MAX_COUNT)
            backCamera = it.getBoolean(ARGUMENT_BACK_CAMERA)
            imageOnly = it.getBoolean(ARGUMENT_IMAGE_ONLY)
            withPhoto = it.getBoolean(ARGUMENT_WITH_PHOTO)
            instantSave = it.getBoolean(ARGUMENT_INSTANT_SAVE)
        }
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity"))
            .get(PhotoViewModel::class.java) ?: throw Exception("Invalid Activity")
        viewModel.clear()
        adapter = CameraCaptureAdapter(viewModel)
        animator = ValueAnimator()
        animator.setDuration(150L)
        // The listener touches the flash_toggle_layout view, so the animator may only start after
        // the view exists, which toggleFlash guarantees.
        animator.addUpdateListener { updateAnimation ->
            val layoutParams = flash_toggle_layout.layoutParams
            layoutParams.width = updateAnimation.animatedValue as Int
            flash_toggle_layout.requestLayout()
        }
        rxPermissions = RxPermissions(this)
    }

    /**
     * Lazy, so the offset is computed from measured sizes on first use and then reused; e.g.
     * camera 1920 tall, bottom bar 400, width 1080 gives y = 1920 - 400 - 1080 = 440. The preview
     * and the three controls move down together to that offset.
     */
    private val animSquare by lazy {
        AnimatorSet().setDuration(300L).apply {
            // The camera animator has only an end value, so it starts from the camera's current y,
            // while the controls always start from 0.
            play(ObjectAnimator.ofFloat(camera, "y", (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat()))
                .with(ObjectAnimator.ofFloat(flash, "y", 0f, (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat()))
                .with(ObjectAnimator.ofFloat(flash_toggle_layout, "y", 0f, (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat()))
                .with(ObjectAnimator.ofFloat(front, "y", 0f, (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat()))
        }
    }

    /**
     * Reverse of animSquare with the same cached offset, moving the preview and controls back to y
     * = 0.
     */
    private val animNormal by lazy {
        AnimatorSet().setDuration(300L).apply {
            play(ObjectAnimator.ofFloat(camera, "y", 0f))
                .with(ObjectAnimator.ofFloat(flash, "y", (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat(), 0f))
                .with(ObjectAnimator.ofFloat(flash_toggle_layout, "y", (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat(), 0f))
                .with(ObjectAnimator.ofFloat(front, "y", (camera.measuredHeight - bottom.measuredHeight - camera.measuredWidth).toFloat(), 0f))
        }
    }

    /**
     * Only the voiceimg action shows the ratio switch; ration11 plays the square animation, and
     * any other choice plays the normal one.
     */
    private fun initView() {
        if ("event_create_voiceimg" == action) {
            camera_mode.visibility = View.VISIBLE
            camera_mode.setOnCheckedChangeListener { _, checkId ->
                when (checkId) {
                    R.id.ration11 -> animSquare.start()
                    else -> animNormal.start()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_multi_select_camera, container, false)
    }

    override fun onDestroyView() {
        // Stops a running recording timer, which also runs its dispose handler and restores the
        // tips, list and mode visibility.
        dispose?.dispose()
        super.onDestroyView()
    }

    /**
     * Drives the on-screen clock while recording, and only the voiceimg and moment actions use it.
     * While it runs, the thumbnail list and mode switch are hidden and tips shows the time. Ending
     * by dispose or completion restores them, and tips stays visible only when the adapter is
     * empty.
     */
    private fun getTimer(): Observable<Long> {
        // Emits 1 to 10000 once per millisecond, starting at once, so it completes after about ten
        // seconds, and each emission is handled on the main thread.
        return Observable.intervalRange(1, 10000, 0, 1, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose {
                tips.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
                list.visibility = View.VISIBLE
                camera_mode.visibility = if ("event_create_voiceimg" == action) View.VISIBLE else View.GONE
            }
            .doOnComplete {
                tips.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
                list.visibility = View.VISIBLE
                camera_mode.visibility = if ("event_create_voiceimg" == action) View.VISIBLE else View.GONE
            }
            .doOnSubscribe {
                tips.visibility = View.VISIBLE
                list.visibility = View.GONE
                camera_mode.visibility = View.GONE
            }
            .doOnNext { it ->
                val min = it / 1000 / 60
                // Because emissions never pass 10000, min is always 0; e.g. 5250 gives sec 5 and
                // mill 250, and 250 / 1000.0 * 100 = 25, so the text reads 00:05:25.
                val sec = it / 1000 - min * 60
                val mill = it - min * 60 * 100 - sec * 1000
                tips.text =
                    "${String.format("%02d", min)}:${String.format("%02d", sec)}:${String.format(
                        "%02d",
                        (mill / 1000.0 * 100).toInt()
                    )}"
            }
    }

    /**
     * Wires views, then installs the selection observer and flash state, and requests permissions
     * last, since the camera is attached to the lifecycle only after permission is granted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.itemAnimator = null
        list.adapter = adapter
        flash.setOnClickListener(this)
        flash_auto.setOnClickListener(this)
        flash_on.setOnClickListener(this)
        flash_off.setOnClickListener(this)
        front.setOnClickListener(this)
        btn_no.setOnClickListener(this)
        btn_yes.setOnClickListener(this)
        // Facing comes from the argument and is fixed here, before permissions open the camera.
        camera.facing = if (backCamera) Facing.BACK else Facing.FRONT
        // Image-only mode hides the hint and turns off recording on the shutter.
        if (imageOnly) {
            tips.visibility = View.GONE
            shutter.setRecordEnabled(false)
        }
        // Outside the voiceimg action the confirm button starts hidden; the selection observer
        // shows it once something is selected.
        if ("event_create_voiceimg" != action){
            btn_no.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            btn_yes.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            btn_yes.visibility = View.GONE
        }
        if (withPhoto){
            bottom.setBackgroundColor(Color.WHITE)
            shutter.setColor(Color.BLACK)
        }
        shutter.setOnCameraCaptureListener(object : CameraShutter.OnCameraCaptureListener {
            override fun onCapturePicture() {
                // A capture is refused once the shared selection already holds maxCount items;
                // e.g. with maxCount 9 and 9 selected, only the toast appears.
                if (viewModel.getSelectedPhotos().size >= maxCount) {
                    context?.let {
                        val toast = Toast.makeText(it, "选中已达上限", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    return
                }
                capturePhoto()
            }

            // Returns true only when captureVideo was actually called. Every refusal shows a toast
            // and returns false first.
            override fun onStartCapturingVideo(): Boolean {
                if (viewModel.getSelectedPhotos().size >= maxCount) {
                    context?.let {
                        val toast = Toast.makeText(it, "选中已达上限", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    return false
                }
                // The moment action accepts video only on a fresh selection: any existing pick, or
                // a maxCount below 9, blocks recording.
                if ("event_prepare_camera_moment" == action && (maxCount < 9 || viewModel.getSelectedPhotos().size > 0)) {
                    context?.let {
                        val toast = Toast.makeText(it, "图片和视频不能同时发布", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    return false
                }
                // Confirm, cancel and the host activity's controls are locked for the length of
                // the recording and unlocked in onStopCapturingVideo.
                btn_no.isEnabled = false
                btn_yes.isEnabled = false
                if (activity is MultiSelectMediaActivity) {
                    (activity as MultiSelectMediaActivity).setEnabled(false)
                }
                captureVideo()
                return true
            }

            override fun onStopCapturingVideo() {
                btn_no.isEnabled = true
                btn_yes.isEnabled = true
                if (activity is MultiSelectMediaActivity) {
                    (activity as MultiSelectMediaActivity).setEnabled(true)
                }
                camera.stopCapturingVideo()
                // Disposing the timer triggers its dispose handler, which restores the list and
                // mode visibility hidden at subscribe.
                if (dispose != null && !dispose!!.isDisposed) {
                    dispose!!.dispose()
                }
                tips.text = "长按拍摄短视频";
            }
        })
        // Picture and video results both arrive here and are routed to onPicture and onVideo,
        // which clear the matching in-flight flag.
        camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                onPicture(jpeg)
            }

            override fun onVideoTaken(video: File?) {
                onVideo(video)
            }
        })
        // Measuring with unspecified specs gives the strip's natural width, which is stored before
        // the width is set to 0 so the strip starts collapsed.
        flash_toggle_layout.measure(0, 0)
        flashToggleWidth = flash_toggle_layout.measuredWidth
        flash_toggle_layout.layoutParams.width = 0

        // Passes the limit to the view model as well, so selection from other screens is capped by
        // the same maxCount.
        viewModel.setMaxSelectCount(maxCount)
        // Tied to this fragment's lifecycle. A null value is ignored, and an empty selection
        // forces a full adapter refresh. Otherwise only the rows of the currently selected photos
        // are redrawn, found by their index in adapter.items.
        viewModel.getSelects().observe(this, Observer {
            when (it) {
                null -> return@Observer
                    else -> {
                        // The voiceimg action keeps confirm visible and just disables it when
                        // nothing is selected, whereas other actions hide it.
                        if ("event_create_voiceimg" == action){
                            btn_yes.isEnabled = !it.isEmpty()
                        }else{
                            btn_yes.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                        }
                        if (it.isEmpty()) {
                            adapter.notifyDataSetChanged()
                        } else {
                            it.forEach { photo ->
                                adapter.notifyItemChanged(adapter.items.indexOf(photo))
                            }
                        }
                    }
            }
        })
        // Syncs the flash icons with the camera's initial flash mode.
        switchFlashMode()
        checkPermission()
    }

    /**
     * Each flash choice sets the camera mode, repaints the highlights, then collapses the option
     * strip through toggleFlash.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flash -> toggleFlash()
            R.id.flash_auto -> {
                camera.set(Flash.AUTO)
                switchFlashMode()
                toggleFlash()
            }
            R.id.flash_on -> {
                camera.set(Flash.ON)
                switchFlashMode()
                toggleFlash()
            }
            R.id.flash_off -> {
                camera.set(Flash.OFF)
                switchFlashMode()
                toggleFlash()
            }
            // The front button's id comes from the camera library's resources, not the app's R.
            com.otaliastudios.cameraview.R.id.front -> toggleCamera()
            R.id.btn_no -> finish()
            R.id.btn_yes -> confirm()
        }
    }

    /**
     * Clears the picture flag first, so a failed or dropped result still frees the camera for the
     * next capture.
     */
    private fun onPicture(jpeg: ByteArray?) {
        capturingPicture = false
        // A picture arriving during a recording, or with no data, is discarded.
        if (capturingVideo || jpeg == null) {
            return
        }
        // Decoding, cropping and writing happen off the main thread; adding the item happens back
        // on it through uiThread.
        doAsync {
            val file = tempPathForExt("jpg")
            var bitmap = CameraUtils.decodeBitmap(jpeg, 0, 0)
            if ("event_create_voiceimg" == action) {
                // Crop ratio is height over width: 4/3 when ratio43 is checked, otherwise 1 for
                // square.
                val ratio = if (ratio43.isChecked) 4f / 3f else 1f
                val roundRatio = min(bitmap.width, bitmap.height)
                val height = (roundRatio * ratio).toInt()
                val width = roundRatio
                // Cropping starts at the top-left. A 3000x4000 portrait at 4:3 keeps 3000x4000,
                // and at 1:1 it keeps 3000x3000. A 4000x3000 landscape at 4:3 passes height as the
                // width, keeping all 4000x3000.
                bitmap = if (bitmap.width <= bitmap.height)
                    Bitmap.createBitmap(bitmap, 0, 0, width, height)
                else
                    Bitmap.createBitmap(bitmap, 0, 0, height, width)

            }
            // The JPEG is first written to a temp path, then either added directly or passed to
            // savePhoto.
            bitmap.save(file)
            uiThread {
                // With instantSave, the item is added under the path reported by savePhoto's
                // callback and photos are refreshed. A failed save only shows a toast and adds
                // nothing.
                if (instantSave) {
                    file.savePhoto { success: Boolean, path: String? ->
                        if (success && !path.isNullOrEmpty()) {
                            addPhotoItem(path)
                            viewModel.updatePhotos()
                        } else {
                            context?.let {
                                val toast = Toast.makeText(it, "保存到相册失败", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                } else {
                    addPhotoItem(file)
                }
            }
        }
    }

    /**
     * Mirrors onPicture: clears the video flag and drops the file if a picture capture is in
     * flight or no file was delivered.
     */
    private fun onVideo(video: File?) {
        capturingVideo = false
        if (capturingPicture || video == null) {
            return
        }

        // For the moment action a video ends the screen at once: its path is posted as the
        // action's event and the fragment finishes without selecting it.
        if ("event_prepare_camera_moment" == action) {
            EventBus.getDefault().post(Event(action, video.absolutePath))
            finish()
        } else {
            if (instantSave) {
                video.absolutePath.savePhoto { success: Boolean, path: String? ->
                    if (success && !path.isNullOrEmpty()) {
                        addPhotoItem(path)
                        viewModel.updatePhotos()
                    } else {
                        context?.let {
                            val toast = Toast.makeText(it, "保存到相册失败", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            } else {
                addPhotoItem(video.absolutePath)
            }
        }
    }

    /**
     * Each capture is selected right away and appended to the strip, which scrolls to it; the tips
     * hint is hidden because the list is no longer empty.
     */
    fun addPhotoItem(path: String) {
        val photo = PhotoModel(path, false)
        viewModel.select(photo)
        adapter.add(photo)
        list.scrollToPosition(adapter.itemCount - 1)
        tips.visibility = View.GONE
    }

    /**
     * The session type must be switched before each capture, since the same camera serves both
     * pictures and videos.
     */
    private fun capturePhoto() {
        if (capturingPicture || capturingVideo) {
            return
        }
        capturingPicture = true
        camera.sessionType = SessionType.PICTURE
        camera.capturePicture()
        L.i(TAG, "capture picture size: ${camera.pictureSize}")
    }

    /**
     * Records to a new temp mp4 file; the result arrives later through onVideoTaken once the
     * shutter stops the recording.
     */
    private fun captureVideo() {
        if (capturingPicture || capturingVideo) {
            return
        }
        capturingVideo = true
        camera.sessionType = SessionType.VIDEO
        camera.startCapturingVideo(File(tempPathForExt("mp4")))
        // Only these two actions show the recording clock, so only they create a disposable here.
        if ("event_create_voiceimg" == action || "event_prepare_camera_moment" == action) {
            dispose = getTimer().subscribe()
        }
        L.i(TAG, "capture video quality: ${camera.videoQuality}")
    }

    /**
     * Highlights the current flash mode in yellow and sets the matching icon; any mode other than
     * auto, on or off is shown as auto. Does nothing when detached from a context.
     */
    private fun switchFlashMode() {
        context?.let {
            when (camera.flash) {
                Flash.AUTO -> {
                    flash_auto.setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    flash_on.setTextColor(Color.WHITE)
                    flash_off.setTextColor(Color.WHITE)
                    flash.setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_auto))
                }
                Flash.ON -> {
                    flash_auto.setTextColor(Color.WHITE)
                    flash_on.setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    flash_off.setTextColor(Color.WHITE)
                    flash.setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_on))
                }
                Flash.OFF -> {
                    flash_auto.setTextColor(Color.WHITE)
                    flash_on.setTextColor(Color.WHITE)
                    flash_off.setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    flash.setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_off))
                }
                else -> {
                    flash_auto.setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    flash_on.setTextColor(Color.WHITE)
                    flash_off.setTextColor(Color.WHITE)
                    flash.setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_auto))
                }
            }
        }
    }

    /**
     * Clicks during an animation are ignored. Otherwise the strip animates from its current width
     * to 0 or to flashToggleWidth, and flashToggleShown is flipped at the start.
     */
    private fun toggleFlash() {
        if (animator.isRunning) {
            return
        }
        if (flashToggleShown) {
            flashToggleShown = false
            animator.setIntValues(flash_toggle_layout.layoutParams.width, 0)
        } else {
            flashToggleShown = true
            animator.setIntValues(flash_toggle_layout.layoutParams.width, flashToggleWidth)
        }
        animator.start()
    }

    /**
     * Switching is refused while a picture or video capture is in flight.
     */
    private fun toggleCamera() {
        if (capturingPicture || capturingVideo) {
            return
        }
        camera.toggleFacing()
    }

    /**
     * In withPhoto mode the whole host activity closes and the selection is left as is. Otherwise
     * the selection is cleared and this fragment is popped off the back stack.
     */
    fun finish() {
        if (withPhoto) {
            activity?.finish()
        } else {
            viewModel.clear()
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Collects the data path of every selected photo, in the view model's order.
     */
    private fun confirm() {

        val newList = ArrayList<String>()
        for (photoModel in viewModel.getSelectedPhotos()) {
            newList.add(photoModel.data!!)
        }
        // The voiceimg action only opens the editor with the paths and keeps both this screen and
        // the selection; nothing opens when the list is empty.
        if ("event_create_voiceimg" == action) {
            if (newList.isNotEmpty()) {
                VoiceimgEditActivity.launch(activity!!, newList)
            }
        } else {
            // Other actions clear the selection, post the paths as the action's event only if
            // there are any, and then close.
            viewModel.clear()
            if (newList.isNotEmpty()) {
                EventBus.getDefault().post(Event(action, newList))
            }
            finish()
        }
    }

    /**
     * Requests camera access, plus audio unless image-only.
     */
    @SuppressLint("CheckResult")
    private fun checkPermission() {
        val permissionFlow: Observable<Boolean> = if (imageOnly) {
            rxPermissions.request("android.permission.CAMERA")
        } else {
            rxPermissions.request("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
        }
        // With both permissions requested, the result is true only if every one was granted.
        permissionFlow.subscribe {
            // Granting binds the camera to this fragment's lifecycle, which is what lets the
            // preview run.
            if (it) {
                camera.setLifecycleOwner(this)
            } else {
                // On denial, an alert whose text depends on the mode explains the missing
                // permission, and its positive button closes the screen through finish.
                context?.alert(if (imageOnly) "请打开相机权限" else "请打开相机和录音权限", "提示") {
                    positiveButton("确定") {
                        finish()
                    }
                }?.show()
            }
        }
    }
}

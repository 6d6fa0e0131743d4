/*
 * Hosts a camera screen that collects up to nine photos or videos in a horizontal strip and, on
 * confirm, posts them over EventBus. newInstance stores a mode in the arguments, and onCreate
 * reads it. Avatar mode styles the screen, prefers the front camera and switches to lazy handling:
 * permission is requested and the camera stopped as the fragment becomes visible or invisible.
 * Shutter callbacks call capturePhoto or captureVideo, and camera results go to onPicture or
 * onVideo. Those build a thumbnail off the main thread and append it to the adapter. Two capturing
 * flags, shared by these methods and toggleCamera, let only one capture start at a time.
 */
package com.velrito.qchat.camera

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.QCameraView
import com.otaliastudios.cameraview.SessionType
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.LazyFragment
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.util.L
import com.velrito.qchat.component.CameraShutter
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CameraFragment: LazyFragment(), View.OnClickListener {


    /**
     * Either MODE_NORMAL or MODE_AVATAR, read from the arguments; it decides styling, initial
     * facing and lazyLoad.
     */
    private var mode = MODE_NORMAL
    private lateinit var adapter: CaptureAdapter
    /**
     * Set just before a capture starts and cleared in the matching result callback; while either
     * flag is set, new captures and facing switches are ignored.
     */
    private var capturingPicture = false
    private var capturingVideo = false
    private lateinit var animator: ValueAnimator
    /**
     * Records the target state as soon as an animation starts, not when it ends.
     */
    private var flashToggleShown = false
    /**
     * Natural width of the flash option panel, measured once in onViewCreated; it is the expanded
     * target for toggleFlash.
     */
    private var flashToggleWidth = 0
    /**
     * True only in avatar mode. It enables permission and stop handling on visibility changes, and
     * makes cancel or confirm finish the activity instead of popping the back stack.
     */
    private var lazyLoad = false
    private lateinit var rxPermissions: RxPermissions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key yields 0, which is MODE_NORMAL; arguments must be set, as newInstance
        // does.
        mode = arguments!!.getInt(ARGUMENT_MODE, 0)
        lazyLoad = mode == MODE_AVATAR
        adapter = CaptureAdapter()
        // Created once and reused; each frame resizes flash_toggle_layout to the animated int, and
        // toggleFlash supplies the start and end values before every run.
        animator = ValueAnimator().apply {
            duration = 150L
            addUpdateListener { animation ->
                view!!.findViewById<FrameLayout>(R.id.flash_toggle_layout).apply {
                    val params = layoutParams
                    params.width = animation.animatedValue as Int
                    requestLayout()
                }
            }
        }
        rxPermissions = RxPermissions(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@CameraFragment.context, RecyclerView.HORIZONTAL, false)
        }.adapter = adapter
        view.findViewById<ImageView>(R.id.flash).setOnClickListener(this)
        view.findViewById<TextView>(R.id.flash_auto).setOnClickListener(this)
        view.findViewById<TextView>(R.id.flash_on).setOnClickListener(this)
        view.findViewById<TextView>(R.id.flash_off).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.front).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.btn_no).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.btn_yes).setOnClickListener(this)
        // Avatar styling: white bar, black controls, recording disabled so only pictures are
        // taken, and the camera starts front facing.
        if (mode == MODE_AVATAR) {
            view.findViewById<View>(R.id.bottom).setBackgroundColor(Color.WHITE)
            view.findViewById<CameraShutter>(R.id.shutter).setColor(Color.BLACK)
            view.findViewById<CameraShutter>(R.id.shutter).setRecordEnabled(false)
            view.findViewById<ImageView>(R.id.btn_no).imageTintList = ColorStateList.valueOf(Color.BLACK)
            view.findViewById<ImageView>(R.id.btn_yes).imageTintList = ColorStateList.valueOf(Color.BLACK)
            view.findViewById<QCameraView>(R.id.camera).facing = Facing.FRONT
        }

        // Runs for every mode here; in avatar mode onVisible repeats it each time the fragment is
        // shown.
        checkPermission()
        view.findViewById<CameraShutter>(R.id.shutter).setOnCameraCaptureListener(object: CameraShutter.OnCameraCaptureListener {
            override fun onCapturePicture() {
                // The strip holds at most nine captures: with 8 items a capture starts, with 9 a
                // toast is shown instead.
                if (adapter.itemCount < 9) {
                    capturePhoto()
                } else {
                    context?.let { Toast.makeText(it, "选中已达上限", Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onStartCapturingVideo(): Boolean {
                if (adapter.itemCount < 9) {
                    captureVideo()
                } else {
                    context?.let { Toast.makeText(it, "选中已达上限", Toast.LENGTH_SHORT).show() }
                }
                // Returns true whether or not recording actually started.
                return true
            }

            override fun onStopCapturingVideo() {
                view.findViewById<QCameraView>(R.id.camera).stopCapturingVideo()
            }

        })
        view.findViewById<QCameraView>(R.id.camera).addCameraListener(object: CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                onPicture(jpeg)
            }

            override fun onVideoTaken(video: File?) {
                onVideo(video)
            }
        })
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the panel's natural width;
        // the width is then set to 0 so the panel starts collapsed, matching flashToggleShown =
        // false.
        view.findViewById<FrameLayout>(R.id.flash_toggle_layout).apply {
            measure(0, 0)
            flashToggleWidth = measuredWidth
            layoutParams.width = 0
        }
        // Syncs the option highlight and icon with the camera's current flash setting.
        switchFlashMode()
    }

    override fun onVisible() {
        if (lazyLoad) {
            checkPermission()
        }
    }

    override fun onInvisible() {
        if (lazyLoad) {
            // Stops the camera whenever a lazy fragment is hidden; onVisible requests permission
            // again to restart it.
            if (view!!.findViewById<QCameraView>(R.id.camera) != null) {
                view!!.findViewById<QCameraView>(R.id.camera).stop()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun checkPermission() {
        // When granted, the camera is bound to this fragment's lifecycle, so it opens and closes
        // with it. When denied, an alert is shown, and confirming it leaves the screen only in
        // non-lazy mode.
        rxPermissions.request(Manifest.permission.CAMERA).subscribe {
            if (it) {
                view!!.findViewById<QCameraView>(R.id.camera).setLifecycleOwner(this)
            } else {
                context?.alert("请打开相机权限", "提示") {
                    positiveButton("确定") {
                        if (!lazyLoad) {
                            fragmentManager?.popBackStack()
                        }
                    }
                }?.show()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flash -> toggleFlash()
            // Each flash option applies its mode, refreshes the highlight, then collapses the
            // option panel.
            R.id.flash_auto -> {
                view!!.findViewById<QCameraView>(R.id.camera).set(Flash.AUTO)
                switchFlashMode()
                toggleFlash()
            }
            R.id.flash_on -> {
                view!!.findViewById<QCameraView>(R.id.camera).set(Flash.ON)
                switchFlashMode()
                toggleFlash()
            }
            R.id.flash_off -> {
                view!!.findViewById<QCameraView>(R.id.camera).set(Flash.OFF)
                switchFlashMode()
                toggleFlash()
            }
            // the camera library's own id for the facing toggle
            com.otaliastudios.cameraview.R.id.front -> toggleCamera()
            // Cancel discards the strip: non-lazy mode pops this fragment, lazy mode finishes the
            // host activity.
            R.id.btn_no -> {
                if (!lazyLoad) {
                    fragmentManager?.popBackStack()
                } else {
                    activity?.finish()
                }
            }
            R.id.btn_yes -> {
                if (!lazyLoad) {
                    fragmentManager?.popBackStack()
                } else {
                    activity?.finish()
                }
                // Posted after navigating away; the event carries the adapter's items under the
                // "prepare_send_camera_message" key.
                EventBus.getDefault().post(Event("prepare_send_camera_message", adapter.items))
            }
        }
    }

    /**
     * Clears its own flag first, even when jpeg is null. If a video capture is flagged as running,
     * the picture is dropped. Decoding runs in doAsync, and the uiThread block appends the
     * thumbnail and scrolls to the new last item.
     */
    private fun onPicture(jpeg: ByteArray?) {
        capturingPicture = false
        if (capturingVideo) {
            return
        }
        jpeg?.let {
            doAsync {
                val bitmap = CameraUtils.decodeBitmap(it, 0, 0)
                uiThread {
                    adapter.add(CaptureModel(bitmap, false))
                    view!!.findViewById<RecyclerView>(R.id.list).scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
    }

    private fun onVideo(video: File?) {
        // Mirrors onPicture: the flag is cleared first, and the result is dropped while a picture
        // capture is flagged.
        capturingVideo = false
        if (capturingPicture) {
            return
        }
        video?.let {
            doAsync {
                // Takes the sync frame closest to 1 microsecond, so the thumbnail comes from the
                // start of the clip; release runs in finally even if setDataSource throws.
                val bitmap = MediaMetadataRetriever().run {
                    try {
                        setDataSource(video.absolutePath)
                        getFrameAtTime(1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    } finally {
                        release()
                    }
                }
                uiThread {
                    // Unlike pictures, video entries keep the file so it can be sent later.
                    adapter.add(CaptureModel(bitmap, true, video))
                    view!!.findViewById<RecyclerView>(R.id.list).scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
    }

    /**
     * The flag is set before capturePicture so that onPicture, which clears it, always finds it
     * set; the session type is switched to PICTURE first.
     */
    private fun capturePhoto() {
        if (capturingPicture || capturingVideo) {
            return
        }

        capturingPicture = true
        view!!.findViewById<QCameraView>(R.id.camera).sessionType = SessionType.PICTURE
        view!!.findViewById<QCameraView>(R.id.camera).capturePicture()
        L.i(TAG, "capture picture size: ${view!!.findViewById<QCameraView>(R.id.camera).pictureSize}")
    }

    private fun captureVideo() {
        if (capturingPicture || capturingVideo) {
            return
        }
        capturingVideo = true
        view!!.findViewById<QCameraView>(R.id.camera).sessionType = SessionType.VIDEO
        // Records into a new temp path with an mp4 extension; onVideo receives the finished file.
        view!!.findViewById<QCameraView>(R.id.camera).startCapturingVideo(File(tempPathForExt("mp4")))
        L.i(TAG, "capture video quality: ${view!!.findViewById<QCameraView>(R.id.camera).videoQuality}")
    }

    /**
     * Highlights the active option in yellow, sets the others white and shows the matching icon;
     * any other Flash value is shown as AUTO.
     */
    private fun switchFlashMode() {
        context?.let {
            when (view!!.findViewById<QCameraView>(R.id.camera).flash) {
                Flash.AUTO -> {
                    view!!.findViewById<TextView>(R.id.flash_auto).setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    view!!.findViewById<TextView>(R.id.flash_on).setTextColor(Color.WHITE)
                    view!!.findViewById<TextView>(R.id.flash_off).setTextColor(Color.WHITE)
                    view!!.findViewById<ImageView>(R.id.flash).setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_auto))
                }
                Flash.ON -> {
                    view!!.findViewById<TextView>(R.id.flash_auto).setTextColor(Color.WHITE)
                    view!!.findViewById<TextView>(R.id.flash_on).setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    view!!.findViewById<TextView>(R.id.flash_off).setTextColor(Color.WHITE)
                    view!!.findViewById<ImageView>(R.id.flash).setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_on))
                }
                Flash.OFF -> {
                    view!!.findViewById<TextView>(R.id.flash_auto).setTextColor(Color.WHITE)
                    view!!.findViewById<TextView>(R.id.flash_on).setTextColor(Color.WHITE)
                    view!!.findViewById<TextView>(R.id.flash_off).setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    view!!.findViewById<ImageView>(R.id.flash).setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_off))
                }
                else -> {
                    view!!.findViewById<TextView>(R.id.flash_auto).setTextColor(ContextCompat.getColor(it, R.color.yellow))
                    view!!.findViewById<TextView>(R.id.flash_on).setTextColor(Color.WHITE)
                    view!!.findViewById<TextView>(R.id.flash_off).setTextColor(Color.WHITE)
                    view!!.findViewById<ImageView>(R.id.flash).setImageDrawable(it.getDrawable(R.drawable.svg_camera_flash_auto))
                }
            }
        }
    }

    /**
     * Taps during an animation are ignored so flashToggleShown stays in step with the width. Each
     * run starts from the current width, e.g. with width 0 and flashToggleWidth 240 it expands 0
     * to 240 over 150 ms.
     */
    private fun toggleFlash() {
        if (animator.isRunning) {
            return
        }
        if (flashToggleShown) {
            animator.setIntValues(view!!.findViewById<FrameLayout>(R.id.flash_toggle_layout).layoutParams.width, 0)
            flashToggleShown = false
        } else {
            animator.setIntValues(view!!.findViewById<FrameLayout>(R.id.flash_toggle_layout).layoutParams.width, flashToggleWidth)
            flashToggleShown = true
        }
        animator.start()
    }

    /**
     * Facing cannot change while a capture is flagged as running.
     */
    private fun toggleCamera() {
        if (capturingPicture || capturingVideo) {
            return
        }
        view!!.findViewById<QCameraView>(R.id.camera).toggleFacing()
    }


    companion object {
        private const val ARGUMENT_MODE = "mode"
        const val MODE_NORMAL = 0
        const val MODE_AVATAR = 1
        const val TAG = "CameraFragment"

        /**
         * Stores the mode in the arguments that onCreate reads back; pass MODE_NORMAL or
         * MODE_AVATAR.
         */
        fun newInstance(mode: Int): CameraFragment {
            return CameraFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARGUMENT_MODE, mode)
                }
            }
        }
    }

}

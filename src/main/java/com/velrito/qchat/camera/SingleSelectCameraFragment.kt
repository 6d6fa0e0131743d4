/*
 * A camera screen that captures one photo or one video and sends the result out through EventBus
 * as an Event tagged with the action string from its arguments. newInstance stores the options in
 * the arguments, and onCreate reads them back and builds the animator for the flash menu.
 * onViewCreated wires the shutter and camera listeners and then asks for permissions; the camera
 * is bound to the fragment's lifecycle only after permission is granted. The capturingPicture and
 * capturingVideo flags are shared by the capture starters and the result callbacks, so only one
 * capture runs at a time and a late result from the other mode is dropped. After a result is
 * posted, finish() closes the screen unless keepAlive is set.
 */
package com.velrito.qchat.camera

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.SessionType
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.save
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.util.L
import com.velrito.qchat.component.CameraShutter
import com.velrito.qchat.photo.SingleSelectMediaActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import kotlinx.android.synthetic.main.fragment_single_select_camera.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import com.otaliastudios.cameraview.CameraUtils

class SingleSelectCameraFragment: Fragment(), View.OnClickListener {

    /**
     * Copied into every posted Event so receivers can tell which request the media belongs to.
     */
    private var action: String = ""
    /**
     * When true, recording is disabled, the tips are hidden, the front camera is selected and only
     * CAMERA permission is requested.
     */
    private var imageOnly = false

    /**
     * Switches the bottom bar to a white background with black controls, and makes finish() close
     * the whole activity instead of popping this fragment.
     */
    private var withPhoto = false
    /**
     * Makes finish() return at once, so the fragment stays up after posting a result or after a
     * permission denial.
     */
    private var keepAlive = false

    /**
     * Set while a capture is in flight; checked by both capture starters, by toggleCamera and by
     * the result callbacks.
     */
    private var capturingPicture = false
    private var capturingVideo = false

    /**
     * Natural width of the flash options row, measured once in onViewCreated; the animator expands
     * the row to this width.
     */
    private var flashToggleWidth = 0
    private var flashToggleShown = false
    /**
     * Its update listener touches flash_toggle_layout, so it must only run while the view exists.
     */
    private lateinit var animator: ValueAnimator

    private lateinit var rxPermissions: RxPermissions

    companion object {

        private const val ARGUMENT_EVENT_ACTION = "argument_event_action"
        private const val ARGUMENT_IMAGE_ONLY = "argument_image_only"
        private const val ARGUMENT_WITH_PHOTO = "argument_with_photo"
        private const val ARGUMENT_KEEP_ALIVE = "argument_keep_alive"

        const val TAG = "SingleSelectCameraFragment"

        fun newInstance(
                action: String,
                imageOnly: Boolean = false,
                withPhoto: Boolean = false,
                keepAlive: Boolean = false
        ): SingleSelectCameraFragment {
            val fragment = SingleSelectCameraFragment()
            val args = Bundle()
            // These literal keys match the ARGUMENT_* constants that onCreate reads back.
            args.putString("argument_event_action", action)
            args.putBoolean("argument_image_only", imageOnly)
            args.putBoolean("argument_with_photo", withPhoto)
            args.putBoolean("argument_keep_alive", keepAlive)
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assumes the fragment was built through newInstance; without arguments the !! throws.
        action = arguments!!.getString(ARGUMENT_EVENT_ACTION)
        imageOnly = arguments!!.getBoolean(ARGUMENT_IMAGE_ONLY)
        withPhoto = arguments!!.getBoolean(ARGUMENT_WITH_PHOTO)
        keepAlive = arguments!!.getBoolean(ARGUMENT_KEEP_ALIVE)

        animator = ValueAnimator()
        animator.duration = 150
        // Each frame writes the animated int into the layout width and requests a layout, so the
        // row widens or narrows over 150 ms, e.g. from 0 to flashToggleWidth.
        animator.addUpdateListener {
            val params = flash_toggle_layout.layoutParams
            params.width = it.animatedValue as Int
            flash_toggle_layout.requestLayout()
        }

        rxPermissions = RxPermissions(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_single_select_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        flash.setOnClickListener(this)
        flash_auto.setOnClickListener(this)
        flash_on.setOnClickListener(this)
        flash_off.setOnClickListener(this)
        front.setOnClickListener(this)
        btn_no.setOnClickListener(this)

        if (imageOnly) {
            tips.visibility = View.GONE
            shutter.setRecordEnabled(false)
            camera.facing = Facing.FRONT
        }

        if (withPhoto) {
            bottom.setBackgroundColor(Color.WHITE)
            shutter.setColor(Color.BLACK)
            btn_no.imageTintList = ColorStateList.valueOf(Color.BLACK)
        }

        shutter.setOnCameraCaptureListener(object: CameraShutter.OnCameraCaptureListener {

            override fun onCapturePicture() {
                capturePhoto()
            }

            // Returning true lets the shutter go on recording; the close button and the host
            // activity are disabled so the user can't leave mid-recording, and
            // onStopCapturingVideo enables them again.
            override fun onStartCapturingVideo(): Boolean {
                btn_no.isEnabled = false
                if (activity is SingleSelectMediaActivity) {
                    (activity as SingleSelectMediaActivity).setEnabled(false)
                }
                captureVideo()
                return true
            }

            override fun onStopCapturingVideo() {
                btn_no.isEnabled = true
                if (activity is SingleSelectMediaActivity) {
                    (activity as SingleSelectMediaActivity).setEnabled(true)
                }
                // Stopping leads to onVideoTaken, which delivers the recorded file through
                // onVideo.
                camera.stopCapturingVideo()
            }

        })

        camera.addCameraListener(object: CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                onPicture(jpeg)
            }

            override fun onVideoTaken(video: File?) {
                onVideo(video)
            }
        })

        // Remember the full width of the flash options, then collapse them until toggled
        flash_toggle_layout.measure(0, 0)
        flashToggleWidth = flash_toggle_layout.measuredWidth
        flash_toggle_layout.layoutParams.width = 0
        // Syncs the flash icon and the highlighted option with the camera's current flash mode
        // before the user opens the menu.
        switchFlashMode()

        // Runs last, after the listeners are attached, because a grant binds the camera to the
        // lifecycle and starts it.
        checkPermission()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flash -> toggleFlash()
            // Each option sets the mode, refreshes the highlight, then calls toggleFlash to
            // collapse the menu, which is open while its options can be tapped.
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
            R.id.front -> {
                toggleCamera()
            }
            R.id.btn_no -> finish()
        }
    }

    private fun onPicture(jpeg: ByteArray?) {
        // Cleared before the checks, so a null jpeg still frees the shutter for another attempt.
        capturingPicture = false
        // A picture that arrives after a video capture has started is discarded.
        if (capturingVideo || jpeg == null) return
        // Decoding and saving happen off the main thread; posting the event and finishing go back
        // to the UI thread.
        doAsync {
            val path = tempPathForExt("jpg")
            val bitmap = CameraUtils.decodeBitmap(jpeg, 0, 0)
            bitmap.save(path, 80)
            uiThread {
                EventBus.getDefault().post(Event(action, path))
                finish()
            }
        }
    }

    private fun onVideo(video: File?) {
        capturingVideo = false
        if (capturingPicture || video == null) return
        // Unlike onPicture, this posts a File rather than the path from tempPathForExt, so
        // receivers must handle both payload types.
        EventBus.getDefault().post(Event(action, video.absoluteFile))
        finish()
    }

    private fun capturePhoto() {
        // Ignored while either capture is in progress.
        if (capturingPicture || capturingVideo) return
        capturingPicture = true
        // The session type is set on every capture because the same camera view serves both photo
        // and video.
        camera.sessionType = SessionType.PICTURE
        camera.capturePicture()
        L.i(TAG, "capture picture size: ${camera.pictureSize}")
    }

    private fun captureVideo() {
        if (capturingPicture || capturingVideo) return
        capturingVideo = true
        camera.sessionType = SessionType.VIDEO
        // Each recording gets a new temporary mp4 path.
        camera.startCapturingVideo(File(tempPathForExt("mp4")))
        L.i(TAG, "capture video quality: ${camera.videoQuality}")
    }

    private fun switchFlashMode() {
        // Returns without changes if the fragment is detached.
        val context = context ?: return
        // Any mode other than AUTO, ON or OFF is shown the same way as AUTO.
        when (camera.flash) {
            Flash.AUTO -> {
                flash_auto.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                flash_on.setTextColor(Color.WHITE)
                flash_off.setTextColor(Color.WHITE)
                flash.setImageDrawable(context.getDrawable(R.drawable.svg_camera_flash_auto))
            }
            Flash.ON -> {
                flash_auto.setTextColor(Color.WHITE)
                flash_on.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                flash_off.setTextColor(Color.WHITE)
                flash.setImageDrawable(context.getDrawable(R.drawable.svg_camera_flash_on))
            }
            Flash.OFF -> {
                flash_auto.setTextColor(Color.WHITE)
                flash_on.setTextColor(Color.WHITE)
                flash_off.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                flash.setImageDrawable(context.getDrawable(R.drawable.svg_camera_flash_off))
            }
            else -> {
                flash_auto.setTextColor(ContextCompat.getColor(context, R.color.yellow))
                flash_on.setTextColor(Color.WHITE)
                flash_off.setTextColor(Color.WHITE)
                flash.setImageDrawable(context.getDrawable(R.drawable.svg_camera_flash_auto))
            }
        }
    }

    private fun toggleFlash() {
        // Taps during the animation are ignored so flashToggleShown stays in step with the row's
        // width.
        if (animator.isRunning) return
        if (flashToggleShown) {
            // Starting from the current width keeps the animation continuous whatever width the
            // row has now.
            animator.setIntValues(flash_toggle_layout.layoutParams.width, 0)
            flashToggleShown = false
        } else {
            animator.setIntValues(flash_toggle_layout.layoutParams.width, flashToggleWidth)
            flashToggleShown = true
        }
        animator.start()
    }

    private fun toggleCamera() {
        // Facing is kept fixed while a capture is in flight.
        if (capturingPicture || capturingVideo) return
        camera.toggleFacing()
    }

    private fun finish() {
        // With keepAlive set, neither the activity nor the back stack is touched.
        if (keepAlive) return
        if (withPhoto) {
            activity?.finish()
        } else {
            fragmentManager?.popBackStack()
        }
    }

    @SuppressLint("CheckResult")
    private fun checkPermission() {
        // Image-only mode asks for CAMERA alone; otherwise RECORD_AUDIO is requested as well, for
        // video.
        val permission = if (imageOnly) {
            rxPermissions.request(
                    Manifest.permission.CAMERA
            )
        } else {
            rxPermissions.request(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            )
        }
        permission
                .subscribe { granted ->
                    if (granted) {
                        // Binding the lifecycle lets the camera open and close with the fragment;
                        // until then no preview runs.
                        camera.setLifecycleOwner(this)
                    } else {
                        val hint = if (imageOnly) "请打开相机权限" else "请打开相机和录音权限"
                        // On denial, an alert is shown whose positive button calls finish(); if
                        // the fragment has no context, nothing is shown.
                        context?.alert(hint, "提示") {
                            positiveButton("确定") {
                                finish()
                            }
                        }?.show()
                    }
                }
    }
}

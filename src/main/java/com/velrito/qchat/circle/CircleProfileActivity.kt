/*
 * Runs the avatar screen for a circle. A horizontal strip shows a live camera cell, up to five
 * recent device photos and a last cell that opens a photo picker, above a full-size camera and a
 * zoomable image view. Every source leads to setProfileResult: a strip tap, a capture saved by
 * onPicture, or a picked path that arrives through onEventBus. That call swaps the camera for the
 * image view. Finish crops the image under the mask and posts the bitmap on EventBus. The
 * adapter's selectedPosition, the fun_layout tag and capturingPicture are shared state that
 * several methods read and change.
 */
package com.velrito.qchat.circle

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.makeramen.roundedimageview.RoundedImageView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.QCameraView
import com.otaliastudios.cameraview.SessionType
import com.velrito.qchat.R
import com.velrito.qchat.camera.capture.MaskView
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.loadForGrid
import com.velrito.qchat.common.show
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.L
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.photo.SingleSelectPhotoFragment
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel
import com.velrito.qchat.ui.widget.LayerView
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CircleProfileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set by capturePhoto and cleared by onPicture, so extra capture taps and facing switches are
     * ignored until the camera returns its JPEG.
     */
    private var capturingPicture = false
    /**
     * Supplies the photos LiveData that setupPhotos observes to fill the strip.
     */
    private lateinit var viewModel: PhotoViewModel
    /**
     * Animates the flash option panel's layout width, set up in onCreate and restarted by
     * toggleFlash.
     */
    private lateinit var animator: ValueAnimator

    /**
     * Target state of the flash panel. It flips as soon as toggleFlash starts an animation, not
     * when the animation ends.
     */
    private var flashToggleShown = false
    /**
     * Natural width of the flash panel, measured once in onCreate before the panel is collapsed to
     * zero width.
     */
    private var flashToggleWidth = 0

    /**
     * Added or subtracted per zoom button tap, then clamped to the image view's scale limits. For
     * example, 2.8 + 0.4 = 3.2 becomes 3 when maxScale is 3.
     */
    private val scaleStep = 0.4f

    /**
     * Holds an Int placeholder at position 0 followed by photo items (PhotoModel or path String).
     * The last position is treated as the "more" cell.
     */
    internal lateinit var adapter: CaptureAdapter

    /**
     * Built on first use, so the slide distance is fun_layout's height at that moment and stays
     * fixed for later runs. The layout rises from below while it fades in.
     */
    private val animFunLayoutShow: AnimatorSet by lazy {
        val funLayout = findViewById<LinearLayout>(R.id.fun_layout)
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(funLayout, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(funLayout, View.TRANSLATION_Y, funLayout.height.toFloat(), 0f)
            )
        }
    }
    /**
     * Mirror of the show animation: it fades out while sliding down by the height read when it is
     * first used.
     */
    private val animFunLayoutHide: AnimatorSet by lazy {
        val funLayout = findViewById<LinearLayout>(R.id.fun_layout)
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(funLayout, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(funLayout, View.TRANSLATION_Y, 0f, funLayout.height.toFloat())
            )
        }
    }

    /**
     * Wires click listeners, camera callbacks and the mask geometry, then builds the adapter and
     * the flash animator. setupPhotos needs the adapter, which is why the adapter comes first.
     * EventBus registration is last and is matched by unregister in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_circle_profile)

        findViewById<ImageView>(R.id.flash).setOnClickListener(this)
        findViewById<TextView>(R.id.flash_auto).setOnClickListener(this)
        findViewById<TextView>(R.id.flash_on).setOnClickListener(this)
        findViewById<TextView>(R.id.flash_off).setOnClickListener(this)
        findViewById<ImageView>(R.id.front).setOnClickListener(this)
        findViewById<View>(R.id.capture).setOnClickListener(this)
        findViewById<ImageView>(R.id.rotate).setOnClickListener(this)
        findViewById<LargeButton>(R.id.finish).setOnClickListener(this)

        findViewById<ImageButton>(R.id.rotate_image).setOnClickListener(this)
        findViewById<ImageButton>(R.id.zoom_in).setOnClickListener(this)
        findViewById<ImageButton>(R.id.zoom_out).setOnClickListener(this)
        findViewById<ImageButton>(R.id.rollback).setOnClickListener(this)
        // Finish stays disabled until setProfileResult puts an image in the view.
        findViewById<LargeButton>(R.id.finish).isEnabled = false

        findViewById<SubsamplingScaleImageView>(R.id.image_view).setOnStateChangedListener(object :
            SubsamplingScaleImageView.OnStateChangedListener {
            // Called for pinch zoom as well as programmatic scale changes, so the zoom buttons
            // stay in step with the gesture.
            override fun onScaleChanged(newScale: Float, origin: Int) {
                updateZoomButtons(newScale)
            }

            override fun onCenterChanged(newCenter: PointF?, origin: Int) {
            }
        })

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
            TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        findViewById<QCameraView>(R.id.camera).addCameraListener(object : CameraListener() {
            // Hands the JPEG to onPicture, which also clears capturingPicture, even when the data
            // is null.
            override fun onPictureTaken(jpeg: ByteArray?) {
                this@CircleProfileActivity.onPicture(jpeg)
            }

            // Whenever the main camera closes while the screen is resumed, the small preview in
            // strip cell 0 is restarted, if that cell is currently laid out.
            override fun onCameraClosed() {
                super.onCameraClosed()
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    openSmallPreview()
                }
            }

        })

        // Measuring with UNSPECIFIED gives the panel's full content width before any layout pass.
        // That width is the animator's open target.
        findViewById<FrameLayout>(R.id.flash_toggle_layout).measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        flashToggleWidth = findViewById<FrameLayout>(R.id.flash_toggle_layout).measuredWidth
        // Collapses the flash panel so it starts hidden. toggleFlash grows it back to
        // flashToggleWidth.
        findViewById<FrameLayout>(R.id.flash_toggle_layout).layoutParams.width = 0

        // When strip cell 0 first attaches, the mask layer gets a rectangle matching that cell.
        // The getRect() null check makes this happen once. onResume repeats the same calculation
        // as a delayed fallback.
        findViewById<RecyclerView>(R.id.list).addOnChildAttachStateChangeListener(object :
            RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val list = findViewById<RecyclerView>(R.id.list)
                val layoutManager = list.layoutManager as LinearLayoutManager
                val position = layoutManager.getPosition(view)
                if (position == 0 && findViewById<LayerView>(R.id.layer).rect == null) {
                    val child0 = findViewById<RecyclerView>(R.id.list).getChildAt(0)
                    val location = intArrayOf(0, 0)
                    child0.getLocationInWindow(location)
                    val location3 = intArrayOf(0, 0)
                    findViewById<LayerView>(R.id.layer).getLocationInWindow(location3)
                    // The rectangle is inset 2dp on every side. With a child at window (30, 900),
                    // layer y 100, a 200x200 child and 2dp = 6px: left 36, top 806, right 224,
                    // bottom 994. Only the vertical position is made relative to the layer. The
                    // horizontal one stays in window coordinates.
                    val left = location[0] + DeviceUtils.dp2Px(this@CircleProfileActivity, 2f)
                    val top =
                        location[1] - location3[1] + DeviceUtils.dp2Px(
                            this@CircleProfileActivity,
                            2f
                        )
                    val right =
                        left + child0.measuredWidth - DeviceUtils.dp2Px(
                            this@CircleProfileActivity,
                            4f
                        )
                    val bottom =
                        top + child0.measuredHeight - DeviceUtils.dp2Px(
                            this@CircleProfileActivity,
                            4f
                        )
                    findViewById<LayerView>(R.id.layer).rect = Rect(left, top, right, bottom)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }

        })


        viewModel = ViewModelProviders.of(this).get(PhotoViewModel::class.java)
        // Cell 0 taps call startCapturingCamera and last-cell taps call startSelectingPhoto.
        // Middle cells go through the listener to setProfileResult with that item.
        adapter =
            CaptureAdapter(this, { startSelectingPhoto() }, { startCapturingCamera() }, object :
                OnItemClickListener() {
                override fun onClick(view: View, position: Int) {
                    setProfileResult(adapter.getItem(position))
                }
            })
        // 150 ms per open or close. Each frame writes the animated Int straight into the panel's
        // layout width and requests a new layout.
        animator = ValueAnimator()
        animator.duration = 150
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                findViewById<FrameLayout>(R.id.flash_toggle_layout).layoutParams.width =
                        animator.animatedValue as Int
                findViewById<FrameLayout>(R.id.flash_toggle_layout).requestLayout()
            }
        })
        // Colours the flash options and icon from the camera's current flash mode before the user
        // touches them.
        switchFlashMode()
        setupPhotos()
        // The main camera is started only after the CAMERA permission is granted.
        checkPermission()
        EventBus.getDefault().register(this)

    }



    override fun onPause() {
        super.onPause()
        if (findViewById<QCameraView>(R.id.camera).visibility == View.VISIBLE) {
            findViewById<QCameraView>(R.id.camera).stop()
        } else {
            closeSmallPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<QCameraView>(R.id.camera).visibility != View.VISIBLE) {
            openSmallPreview()
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            !findViewById<QCameraView>(R.id.camera).isStarted()
        ) {
            findViewById<QCameraView>(R.id.camera).start()
        }
        // Fallback for when the attach listener has not produced a rectangle yet. The check
        // happens when the task is posted, and the posted task computes without checking again. It
        // runs 200 ms later and reads whatever is at child index 0 then.
        if (findViewById<LayerView>(R.id.layer).rect == null) {
            findViewById<RecyclerView>(R.id.list).postDelayed(object : Runnable {
                override fun run() {
                    val child0 = findViewById<RecyclerView>(R.id.list).getChildAt(0)
                    val location = intArrayOf(0, 0)
                    child0.getLocationInWindow(location)
                    val location3 = intArrayOf(0, 0)
                    findViewById<LayerView>(R.id.layer).getLocationInWindow(location3)
                    val left = location[0] + DeviceUtils.dp2Px(this@CircleProfileActivity, 2f)
                    val top =
                        location[1] - location3[1] + DeviceUtils.dp2Px(
                            this@CircleProfileActivity,
                            2f
                        )
                    val right =
                        left + child0.measuredWidth - DeviceUtils.dp2Px(
                            this@CircleProfileActivity,
                            4f
                        )
                    val bottom =
                        top + child0.measuredHeight - DeviceUtils.dp2Px(
                            this@CircleProfileActivity,
                            4f
                        )
                    findViewById<LayerView>(R.id.layer).rect = Rect(left, top, right, bottom)
                }
            }, 200)
        }
    }

    private fun openSmallPreview() {
        val list = findViewById<RecyclerView>(R.id.list)
        // Looks up adapter position 0 through the layout manager. This returns null when the cell
        // is scrolled off or not yet laid out, and then nothing happens.
        val itemView = list.layoutManager!!.findViewByPosition(0)
        if (itemView != null) {
            val small = itemView.findViewById<QCameraView>(R.id.camera)
            if (small != null) {
                // Starts the small preview only if it is stopped, and makes it visible again
                // because its close callback hides it.
                if (!small.isStarted()) {
                    small.start()
                    small.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Counterpart of openSmallPreview: stops the cell 0 preview when the cell is bound and the
     * preview is running.
     */
    private fun closeSmallPreview() {
        val list = findViewById<RecyclerView>(R.id.list)
        val itemView = list.layoutManager!!.findViewByPosition(0)
        if (itemView != null) {
            val small = itemView.findViewById<QCameraView>(R.id.camera)
            if (small != null) {
                if (small.isStarted()) {
                    small.stop()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both cameras are destroyed: the small one only if cell 0 is still laid out, the main one
        // always.
        val list = findViewById<RecyclerView>(R.id.list)
        val itemView = list.layoutManager!!.findViewByPosition(0)
        if (itemView != null) {
            val small = itemView.findViewById<QCameraView>(R.id.camera)
            if (small != null) {
                small.destroy()
            }
        }
        findViewById<QCameraView>(R.id.camera).destroy()
        EventBus.getDefault().unregister(this)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.capture -> capturePhoto()
            R.id.flash -> toggleFlash()
            // Each flash choice sets the mode, refreshes the highlighted option and icon, then
            // collapses the panel. The panel is open when an option can be tapped, so toggleFlash
            // closes it.
            R.id.flash_auto -> {
                findViewById<QCameraView>(R.id.camera).set(Flash.AUTO)
                switchFlashMode()
                toggleFlash()
            }
            R.id.flash_on -> {
                findViewById<QCameraView>(R.id.camera).set(Flash.ON)
                switchFlashMode()
                toggleFlash()
            }
            R.id.flash_off -> {
                findViewById<QCameraView>(R.id.camera).set(Flash.OFF)
                switchFlashMode()
                toggleFlash()
            }
            R.id.front -> toggleCamera()
            // Finish reads the image view's drawing cache, which is the rendered pixels at the
            // current zoom, rotation and pan. It works only while the image view is showing.
            R.id.finish -> {
                val visibility = findViewById<SubsamplingScaleImageView>(R.id.image_view).visibility

                if (visibility == View.VISIBLE) {
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).isDrawingCacheEnabled =
                            true
                    val bitmap =
                        findViewById<SubsamplingScaleImageView>(R.id.image_view).getDrawingCache()
                    if (bitmap != null) {
                        // A strip photo must be selected (position above 0). Otherwise a hint
                        // toast is shown and nothing is posted.
                        if (adapter.selectedPosition > 0) {
                            // crop the part of the image that lies under the mask
                            val mask = findViewById<MaskView>(R.id.mask)
                            // Offsets come from the views' left and top values. With mask.left 60
                            // and image_view.left 0, cropping starts 60px into the cached bitmap
                            // and takes exactly the mask's width and height.
                            val x = mask.left - findViewById<SubsamplingScaleImageView>(
                                R.id.image_view
                            ).left
                            val y =
                                mask.top - findViewById<SubsamplingScaleImageView>(R.id.image_view).top

                            val rotate =
                                Bitmap.createBitmap(bitmap, x, y, mask.width, mask.height, null, false)
                            // The cropped bitmap leaves through EventBus under the action
                            // "circle_avatar_result". The screen then closes.
                            EventBus.getDefault().post(
                                Event(
                                    "circle_avatar_result",
                                    rotate
                                )
                            )
                            finish()
                        } else {
                            Toast.makeText(this, R.string.hint_no_select_image, Toast.LENGTH_SHORT).show()
                        }
                        // The drawing cache is recycled on both branches, after the crop has been
                        // made into a separate bitmap. Caching is then turned off again below.
                        bitmap.recycle()
                    }
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).isDrawingCacheEnabled =
                            false
                } else {
                    Toast.makeText(this, R.string.hint_no_select_image, Toast.LENGTH_SHORT).show()
                }
            }

            // Zoom keeps the current centre. updateZoomButtons then disables and recolours
            // whichever button has reached its limit.
            R.id.zoom_in -> {
                var scale =
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).scale + scaleStep
                scale = Math.min(
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).maxScale,
                    scale
                )
                findViewById<SubsamplingScaleImageView>(R.id.image_view).setScaleAndCenter(
                    scale,
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).center
                )
                updateZoomButtons(scale)
            }
            R.id.zoom_out -> {
                var scale =
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).scale - scaleStep
                scale = Math.max(
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).minScale,
                    scale
                )
                findViewById<SubsamplingScaleImageView>(R.id.image_view).setScaleAndCenter(
                    scale,
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).center
                )
                updateZoomButtons(scale)
            }
            R.id.rotate_image -> rotateImage()

            // Rollback resets rotation to 0 and scale to 1 around the current centre, then
            // switches the minimum scale mode to centre crop.
            R.id.rollback -> {
                findViewById<SubsamplingScaleImageView>(R.id.image_view).orientation =
                        SubsamplingScaleImageView.ORIENTATION_0
                findViewById<SubsamplingScaleImageView>(R.id.image_view).setScaleAndCenter(
                    1f,
                    findViewById<SubsamplingScaleImageView>(R.id.image_view).center
                )
                findViewById<SubsamplingScaleImageView>(R.id.image_view).setMinimumScaleType(
                    SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP
                )

            }
        }
    }

    /**
     * A button is enabled only while the scale is strictly inside the limits. At scale 3 with
     * maxScale 3, zoom in is disabled. A disabled button is tinted white and an enabled one black.
     */
    private fun updateZoomButtons(scale: Float) {
        findViewById<ImageButton>(R.id.zoom_in).isEnabled =
                (scale < findViewById<SubsamplingScaleImageView>(R.id.image_view).maxScale)
        findViewById<ImageButton>(R.id.zoom_out).isEnabled =
                (scale > findViewById<SubsamplingScaleImageView>(R.id.image_view).minScale)
        if (!findViewById<ImageButton>(R.id.zoom_in).isEnabled) {
            findViewById<ImageButton>(R.id.zoom_in).imageTintList = ColorStateList.valueOf(Color.WHITE)
        } else {
            findViewById<ImageButton>(R.id.zoom_in).imageTintList = ColorStateList.valueOf(Color.BLACK)
        }
        if (!findViewById<ImageButton>(R.id.zoom_out).isEnabled) {
            findViewById<ImageButton>(R.id.zoom_out).imageTintList =
                    ColorStateList.valueOf(Color.WHITE)
        } else {
            findViewById<ImageButton>(R.id.zoom_out).imageTintList =
                    ColorStateList.valueOf(Color.BLACK)
        }

    }

    /**
     * Cycles the orientation 0 → 90 → 180 → 270 → 0. Any other value goes back to 0.
     */
    private fun rotateImage() {
        findViewById<SubsamplingScaleImageView>(R.id.image_view).orientation =
                when (findViewById<SubsamplingScaleImageView>(R.id.image_view).orientation) {
                    0 -> 90
                    90 -> 180
                    180 -> 270
                    else -> 0
                }
    }

    /**
     * Lays the strip out horizontally and gives it the Int 0 placeholder as the camera cell before
     * any photos arrive.
     */
    private fun setupPhotos() {
        findViewById<RecyclerView>(R.id.list).layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // With no item animator, the frequent notifyItemChanged calls from selection changes
        // rebind cells without change animations.
        findViewById<RecyclerView>(R.id.list).itemAnimator = null
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        adapter.add(0)
        // Each photos update drops videos and GIFs and removes the last remaining element. It then
        // appends at most the first five to the adapter and rebinds cell 0 so its overlay matches
        // the new item count.
        viewModel.getPhotos().observe(this, Observer { data ->
            val photos = data?.filter { m -> !m.isVideo && m.extension != "gif" }
                ?.toMutableList()

            photos!!.removeAt(photos.size - 1)

            adapter.addAll(if (photos.size > 5) photos.subList(0, 5) else photos)

            adapter.notifyItemChanged(0)
        })
    }

    /**
     * The picker gets EVENT_CIRCLE_AVATAR, the same action name that onEventBus listens for to
     * receive the chosen path.
     */
    private fun startSelectingPhoto() {
        SingleSelectPhotoFragment.newInstance(EVENT_CIRCLE_AVATAR, true).show(this)
    }

    /**
     * Returns to camera mode: it hides the image, starts the main camera and shows its controls.
     * It also disables finish, moves the selection to cell 0 and slides the function bar away.
     * When the camera is already visible it does nothing, so repeated cell 0 taps do not restart
     * it.
     */
    fun startCapturingCamera() {
        if (findViewById<QCameraView>(R.id.camera).visibility == View.VISIBLE) {
            return
        }
        findViewById<SubsamplingScaleImageView>(R.id.image_view).visibility = View.GONE
        closeSmallPreview()
        findViewById<QCameraView>(R.id.camera).start()
        findViewById<QCameraView>(R.id.camera).visibility = View.VISIBLE
        findViewById<View>(R.id.capture).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.flash).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.front).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flash_toggle_layout).visibility = View.VISIBLE
        findViewById<LargeButton>(R.id.finish).isEnabled = false
        adapter.selectedPosition = 0

        doHideFunLayout()


    }

    /**
     * fun_layout's tag records whether the bar is shown. The bar hides only when the tag reads
     * true, and the tag is cleared first so a second call does nothing.
     */
    private fun doHideFunLayout() {
        if (findViewById<LinearLayout>(R.id.fun_layout) != null) {
            if (findViewById<LinearLayout>(R.id.fun_layout).tag as Boolean) {
                findViewById<LinearLayout>(R.id.fun_layout).tag = false
                animFunLayoutHide.start()
            }
        }
    }

    /**
     * The flag is cleared before the null check, so a failed capture still allows the next one.
     */
    private fun onPicture(jpeg: ByteArray?) {
        capturingPicture = false
        if (jpeg == null) return
        // The JPEG is written to a cache file named by the current time, off the main thread. Its
        // path then goes, on the UI thread, into the strip at position 1 and is selected there, as a
        // picked photo is (finish requires a selection), and on to setProfileResult.
        doAsync {
            val file = File(cacheDir, "${System.currentTimeMillis()}.jpg")
            file.writeBytes(jpeg)
            uiThread {
                (adapter.items as ArrayList<Any>).add(1, file.absolutePath)
                adapter.notifyItemInserted(1)
                adapter.selectedPosition = 1
                setProfileResult(file.absolutePath)
            }
        }
    }

    /**
     * Switches to edit mode: the image view is shown, the main camera stopped and hidden along
     * with its controls, and finish enabled. A PhotoModel is loaded by URI. A String is read as a
     * file path and decoded. Any other value leaves the view's current image in place. The
     * function bar is shown at the end.
     */
    fun setProfileResult(result: Any?) {
        findViewById<SubsamplingScaleImageView>(R.id.image_view).visibility = View.VISIBLE
        findViewById<QCameraView>(R.id.camera).stop()
        findViewById<QCameraView>(R.id.camera).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.flash).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.front).visibility = View.INVISIBLE
        findViewById<View>(R.id.capture).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.flash_toggle_layout).visibility = View.INVISIBLE
        findViewById<LargeButton>(R.id.finish).isEnabled = true
        if (result is PhotoModel) {
            findViewById<SubsamplingScaleImageView>(R.id.image_view).setMinimumScaleType(
                SubsamplingScaleImageView.SCALE_TYPE_CUSTOM
            )
            // Strip photos get zoom limits of 0.6x to 3x, a custom minimum scale type and
            // PAN_LIMIT_OUTSIDE. These are the limits that zoom in, zoom out and updateZoomButtons
            // check against.
            findViewById<SubsamplingScaleImageView>(R.id.image_view).maxScale = 3f
            findViewById<SubsamplingScaleImageView>(R.id.image_view).minScale = 0.6f
            findViewById<SubsamplingScaleImageView>(R.id.image_view).setPanLimit(
                SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE
            )

            // Starts at scale 1 and orientation 0, with the centre given as half the view's
            // measured width and 0.
            findViewById<SubsamplingScaleImageView>(R.id.image_view).setImage(
                ImageSource.uri(result.data!!), ImageViewState(
                    1f,
                    PointF(findViewById<SubsamplingScaleImageView>(R.id.image_view).measuredWidth / 2f, 0f),
                    SubsamplingScaleImageView.ORIENTATION_0
                )
            )
        } else if (result is String) {
            val bitmap = CameraUtils.decodeBitmap(File(result).readBytes(), 0, 0)
            // For a 4000x3000 bitmap in a 1080x1080 view, 4000·1080 > 3000·1080, so the scale is
            // 1080/3000 = 0.36 and the width becomes 1440px. For 1000x2000, the scale is 1080/1000
            // = 1.08 and the height becomes 2160px.
            val vh = findViewById<SubsamplingScaleImageView>(R.id.image_view).measuredHeight * 1f
            val vw = findViewById<SubsamplingScaleImageView>(R.id.image_view).measuredWidth * 1f
            // scale so that the bitmap covers the whole view
            val scale =
                if (bitmap.width * vh > bitmap.height * vw) {
                    vh / bitmap.height
                } else {
                    vw / bitmap.width
                }

            findViewById<SubsamplingScaleImageView>(R.id.image_view).setImage(
                ImageSource.bitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true)),
                ImageViewState(
                    scale,
                    PointF(bitmap.width / 2f, bitmap.height / 2f),
                    SubsamplingScaleImageView.ORIENTATION_0
                )
            )
        }
        // Runs for every result, so the rotate, zoom and rollback bar is visible whenever an image
        // is being edited.
        doShowFunLayout()
    }

    private fun doShowFunLayout() {
        // A null tag, as on the first call, counts as hidden. The tag is set before the animation
        // starts, so a call made during the animation returns early.
        if (findViewById<LinearLayout>(R.id.fun_layout).tag != null && findViewById<LinearLayout>(
                R.id.fun_layout
            ).tag as Boolean
        ) {
            return
        }
        findViewById<LinearLayout>(R.id.fun_layout).tag = true
        animFunLayoutShow.start()
    }


    /**
     * The session type is set to PICTURE before each capture. The result comes back through
     * onPictureTaken to onPicture.
     */
    private fun capturePhoto() {
        if (capturingPicture) return
        capturingPicture = true
        findViewById<QCameraView>(R.id.camera).setSessionType(SessionType.PICTURE)
        findViewById<QCameraView>(R.id.camera).capturePicture()
        L.i(
            "CameraFragment",
            "capture picture size: ${findViewById<QCameraView>(R.id.camera).pictureSize}"
        )
    }

    private fun switchFlashMode() {
        // The current mode's option is coloured yellow, the other two white, and the flash icon
        // matches. Any mode other than OFF, AUTO or ON is shown as AUTO.
        return when (findViewById<QCameraView>(R.id.camera).getFlash()) {
            Flash.OFF -> {
                findViewById<TextView>(R.id.flash_auto).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.flash_on).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.flash_off).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.yellow
                    )
                )
                findViewById<ImageView>(R.id.flash).setImageDrawable(getDrawable(R.drawable.svg_camera_flash_off))
            }
            Flash.AUTO -> {
                findViewById<TextView>(R.id.flash_auto).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.yellow
                    )
                )
                findViewById<TextView>(R.id.flash_on).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.flash_off).setTextColor(Color.WHITE)
                findViewById<ImageView>(R.id.flash).setImageDrawable(getDrawable(R.drawable.svg_camera_flash_auto))
            }
            Flash.ON -> {
                findViewById<TextView>(R.id.flash_auto).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.flash_on).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.yellow
                    )
                )
                findViewById<TextView>(R.id.flash_off).setTextColor(Color.WHITE)
                findViewById<ImageView>(R.id.flash).setImageDrawable(getDrawable(R.drawable.svg_camera_flash_on))
            }
            else -> {
                findViewById<TextView>(R.id.flash_auto).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.yellow
                    )
                )
                findViewById<TextView>(R.id.flash_on).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.flash_off).setTextColor(Color.WHITE)
                findViewById<ImageView>(R.id.flash).setImageDrawable(getDrawable(R.drawable.svg_camera_flash_auto))
            }
        }
    }

    /**
     * Taps during a running animation are ignored, so the width cannot jump. Each run starts from
     * the panel's current width and goes to 0 when closing or to flashToggleWidth when opening.
     */
    private fun toggleFlash() {
        if (animator.isRunning) return
        flashToggleShown =
                if (flashToggleShown) {
                    animator.setIntValues(findViewById<FrameLayout>(R.id.flash_toggle_layout).layoutParams.width, 0)
                    false
                } else {
                    animator.setIntValues(findViewById<FrameLayout>(R.id.flash_toggle_layout).layoutParams.width, flashToggleWidth)
                    true
                }
        animator.start()
    }

    private fun toggleCamera() {
        if (capturingPicture) return
        findViewById<QCameraView>(R.id.camera).toggleFacing()
    }


    @SuppressLint("CheckResult")
    private fun checkPermission() {
        // Requests CAMERA at runtime. A denial leaves the main camera unstarted, with no message
        // shown.
        RxPermissions(this)
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {
                    findViewById<QCameraView>(R.id.camera).start()
                }
            }
    }

    /**
     * Delivered on the main thread, so adapter and view changes are made directly. Registration
     * happens at the end of onCreate and ends in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {

        if (event.action == EVENT_CIRCLE_AVATAR) {
            // Only String payloads are handled. Events with any other obj1 are ignored.
            val path = event.obj1 as? String
            if (path != null) {
                val index = adapter.items.indexOf(path)
                // A path already in a middle cell is simply selected. Otherwise the last item is
                // removed and the path is inserted at position 1, which keeps the item count the
                // same. For example, [0, a, b, c, d, e] with a new x becomes [0, x, a, b, c, d]
                // with x selected.
                if (index > 0 && index < adapter.itemCount - 1) {
                    adapter.selectedPosition = index
                } else {
                    val items =
                        adapter.items as ArrayList<Any>
                    items.removeAt(items.size - 1)
                    items.add(1, path)
                    adapter.notifyDataSetChanged()
                    adapter.selectedPosition = 1
                }
                // The picked path is shown through the same String route that camera captures use.
                setProfileResult(path)
            }
        }
    }


    /**
     * Adapter for the strip. Position 0 is the camera cell, the last position is the picker cell,
     * and everything in between can be selected. The selecting and capturing callbacks come from
     * the activity.
     */
    inner class CaptureAdapter(
        context: Context,
        val selecting: () -> Unit,
        val capturing: () -> Unit,
        val listener: OnItemClickListener? = null
    ) :
        BaseAdapter<Any, CaptureAdapter.CaptureHolder>() {

        /**
         * Yellow is used for the border of the selected cell and for cell 0's layer when the
         * camera is selected.
         */
        private val selectedColor = ContextCompat.getColor(context, R.color.yellow)

        /**
         * Changing the value rebinds both the old and the new position so their borders update.
         * Moving from 2 to 4 rebinds cells 2 and 4. Setting the same value rebinds that cell
         * twice.
         */
        var selectedPosition = 0
            set(value) {
                val oldValue = field
                field = value
                notifyItemChanged(oldValue)
                notifyItemChanged(value)
            }

        /**
         * The screen that owns this adapter.
         */
        val activity: CircleProfileActivity
            get() = this@CircleProfileActivity

        inner class CaptureHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val image: RoundedImageView = itemView.findViewById(R.id.image)
            private val layer: RoundedImageView = itemView.findViewById(R.id.layer)
            private val camera_layout: View = itemView.findViewById(R.id.camera_layout)
            /**
             * Each cell has a small camera view, but only position 0 shows its camera_layout.
             */
            internal val smallCamera: CameraView = itemView.findViewById(R.id.camera)
            private val camera_icon: ImageView = itemView.findViewById(R.id.camera_icon)
            private val more: ImageView = itemView.findViewById(R.id.more)

            /**
             * The adapter this holder belongs to.
             */
            val adapter: CaptureAdapter
                get() = this@CaptureAdapter

            /**
             * Taps that land on the small camera view are ignored. Position 0 is checked before
             * the last position, so a strip holding only the placeholder opens the camera rather
             * than the picker.
             */
            internal var onclick: (View) -> Unit = { v ->
                if (v != smallCamera) {
                    when (adapterPosition) {
                        0 -> capturing()
                        itemCount - 1 -> selecting()
                        else -> {
                            selectedPosition = adapterPosition
                            listener?.onClick(itemView, adapterPosition)
                        }
                    }
                }
            }

            /**
             * Cell taps go through onclick. The camera icon always triggers capture. When the
             * small camera closes it hides itself until openSmallPreview shows it again.
             */
            init {
                itemView.setOnClickListener { onclick(it) }
                camera_icon.setOnClickListener { capturing() }
                smallCamera.addCameraListener(object : CameraListener() {
                    override fun onCameraClosed() {
                        super.onCameraClosed()
                        smallCamera.visibility = View.INVISIBLE
                    }
                })
            }

            /**
             * Any item that is not a PhotoModel or a String hides the image. The Int placeholder
             * at position 0 is such an item.
             */
            fun bind(item: Any) {
                if (item is PhotoModel) {
                    image.visibility = View.VISIBLE
                    image.loadForGrid(item.data)
                } else if (item is String) {
                    image.visibility = View.VISIBLE
                    image.loadForGrid(item)
                } else {
                    image.visibility = View.INVISIBLE
                }

                // the first (camera) and the last (more) items keep the layer
                layer.visibility =
                        if (adapterPosition == 0 || (adapterPosition == itemCount - 1)) {
                            // Only cell 0, while it is the selection, gets the yellow border and
                            // the translucent fill. The last cell keeps its layer visible with a
                            // transparent border.
                            if (adapterPosition == 0 && selectedPosition == 0) {
                                layer.borderColor = selectedColor
                                layer.setImageResource(R.color.translucent)
                            } else {
                                layer.borderColor = Color.TRANSPARENT
                            }
                            View.VISIBLE
                        } else {
                            layer.borderColor = Color.TRANSPARENT
                            View.GONE
                        }


                // The camera controls appear only in cell 0 and the "more" icon only in the last
                // cell. Both are decided by position, not by item type.
                camera_layout.visibility =
                        if (adapterPosition == 0) View.VISIBLE else View.GONE
                more.visibility =
                        if (adapterPosition == itemCount - 1) View.VISIBLE else View.GONE
                // The image border follows selectedPosition, which is why the setter has to rebind
                // both the old and the new cell.
                image.setBorderColor(
                    ColorStateList.valueOf(
                        if (selectedPosition == adapterPosition) selectedColor else Color.TRANSPARENT
                    )
                )
            }
        }

        /**
         * Every position uses the same cell layout. What each cell shows depends only on its
         * position and its item in bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CaptureHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_circle_profile_capture, parent, false)
            return CaptureHolder(view)
        }

        override fun onBindViewHolder(holder: CaptureHolder, position: Int) {
            holder.bind(getItem(position))
        }

    }

    companion object {

        /**
         * The action name shared by the picker request in startSelectingPhoto and the check in
         * onEventBus.
         */
        const val EVENT_CIRCLE_AVATAR = "event_circle_avatar"
    }


}

/*
 * Lets the user pan, zoom and rotate a photo, then saves the square under the cover overlay as a
 * JPEG and returns its path as the activity result. Callers start it for a result through launch,
 * which passes the source path and a register flag. When the flag is set, choosing another photo
 * or camera shot closes this screen. When it is clear, the screen stays open, shows a
 * default-avatar button and listens on EventBus for the chosen media to replace the photo. The
 * zoom buttons step the scale, and a matrix listener keeps their enabled state and tint matched to
 * the current scale.
 */
package com.velrito.qchat.register

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.account.activity.UpdateAvatarActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.save
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.photo.SingleSelectMediaActivity

import java.io.File

import kotlinx.android.synthetic.main.activity_profile_crop.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileCropActivity : BaseActivity(), View.OnClickListener, TitleBar.OnTitleButtonClickListener {
    /**
     * Either a local file path or a value starting with http, in any case; the http form is loaded
     * through ImageLoader and anything else is opened as a file URI.
     */
    private var sourcePath = ""
    /**
     * Decides both the EventBus registration in onCreate and the unregistration in onDestroy, so
     * both see the same value for the life of the screen.
     */
    private var register = false
    /**
     * Scale change per zoom click: from scale 1.0 one zoom-in asks for 1.4, unless that would
     * reach the maximum.
     */
    private var scaleRange = 0.4f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_crop)
        title_bar.setOnTitleButtonClickListener(this)

        btn_zoom_out.setOnClickListener(this)
        btn_zoom_in.setOnClickListener(this)
        btn_camera.setOnClickListener(this)
        btn_photo.setOnClickListener(this)
        btn_rotate.setOnClickListener(this)
        btn_crop.setOnClickListener(this)

        sourcePath = intent.getStringExtra(EXTRA_SOURCE_PATH)
        register = intent.getBooleanExtra(EXTRA_REGISTER_AVATAR, false)
        if (sourcePath.toLowerCase().startsWith("http")) {
            ImageLoader.loadImage(photo, sourcePath)
        } else
            photo.setImageURI(Uri.fromFile(File(sourcePath)))

        if (register)
            default_avatar.visibility = View.GONE
        else {
            default_avatar.visibility = View.VISIBLE
            default_avatar.setOnClickListener(this)
            // Only the non-register flow subscribes, so onEventBus receives picks only in that
            // flow.
            EventBus.getDefault().register(this)
        }
        // Runs after every pan, zoom or rotate and greys out the zoom control at either scale
        // limit, then restores both zoom controls to black once the scale is between the limits.
        photo.setOnMatrixChangeListener { rect ->

            if (photo.scale >= photo.maximumScale) {
                iv_zoom_in.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.material_grey_300))
                btn_zoom_in.isEnabled = false
            } else if (photo.scale <= photo.minimumScale) {
                iv_zoom_out.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.material_grey_300))
                btn_zoom_out.isEnabled = false
            } else {
                iv_zoom_in.isEnabled = true
                btn_zoom_in.isEnabled = true
                btn_zoom_out.isEnabled = true
                iv_zoom_in.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black))
                iv_zoom_out.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black))
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (!register) {
            EventBus.getDefault().unregister(this)
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_photo -> {
                SingleSelectMediaActivity.launch(this, "event_select_avatar", true, false, 0)
                // In the register flow this screen closes instead of waiting for the pick;
                // otherwise the picked path arrives through onEventBus.
                if (register) finish()
            }
            R.id.btn_zoom_in -> {
                zoomIn()
            }
            R.id.btn_zoom_out -> {
                zoomOut()
            }
            R.id.btn_camera -> {
                SingleSelectMediaActivity.launch(this, "event_select_avatar", true, false, 1)
                if (register) {
                    finish()
                }
            }
            R.id.btn_rotate -> {
                rotate()
            }
            R.id.btn_crop -> {
                crop()
            }
            R.id.default_avatar -> {
                UpdateAvatarActivity.launch(this, sourcePath)
            }
        }
    }

    override fun onTitleLeftClick(v: View) {
        finish()
    }

    override fun onTitleOverflowClick(v: View) {
        super.onTitleOverflowClick(v)

    }

    override fun onTitleRightClick(v: View) {
        super.onTitleRightClick(v)
    }

    private fun zoomOut() {
        // Steps down by scaleRange but clamps at minimumScale: at 1.2 with a minimum of 1.0, 1.2 -
        // 0.4 = 0.8 is too low, so the scale becomes 1.0.
        if (photo.scale - scaleRange > photo.minimumScale) {
            photo.setScale(photo.scale - scaleRange, true)
        } else {
            photo.setScale(photo.minimumScale, true)
        }
    }

    private fun zoomIn() {
        // Mirror of zoomOut: the scale steps up by scaleRange and is clamped at maximumScale.
        if (photo.scale + scaleRange < photo.maximumScale) {
            photo.setScale(photo.scale + scaleRange, true)
        } else {
            photo.setScale(photo.maximumScale, true)
        }
    }

    private fun rotate() {
        // Adds a quarter turn to the current rotation, so four clicks bring the image back to its
        // start.
        photo.setRotationBy(90f)
    }

    private fun crop() {
        // Cut the central square marked by the cover out of the rendered photo view
        photo.isDrawingCacheEnabled = true
        // The cache is the view as it is drawn, so the current zoom, pan and rotation all appear
        // in the cropped result.
        val imageBitmap = photo.drawingCache
        // These offsets centre the crop square. For example, a 1080x1500 cache with a central
        // width of 900 gives x = 90 and y = 300.
        val x = (imageBitmap.width - cover.centralWidth) / 2
        val y = (imageBitmap.height - cover.centralWidth) / 2
        val path = tempPathForExt("jpg")
        val profileBitmap = Bitmap.createBitmap(imageBitmap, x, y, cover.centralWidth, cover.centralWidth)
        profileBitmap.save(path)
        // The caller reads the saved JPEG's location from the "path" extra of its result.
        setResult(Activity.RESULT_OK, Intent().putExtra("path", path))
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (!register) {
            if (event.action == "event_select_avatar") {
                val path = event.obj1 as? String
                if (path != null) {
                    // Media whose path ends in mp4 is rejected with a short toast, and any other
                    // path replaces the displayed image.
                    if (path.endsWith("mp4")) {
                        Toast.makeText(this, "不能使用视频", Toast.LENGTH_SHORT).show()
                    } else
                        photo.setImageURI(Uri.fromFile(File(path)))
                }
            }
        }
    }

    companion object {
        private const val EXTRA_SOURCE_PATH = "extra_source_path"
        private const val EXTRA_REGISTER_AVATAR = "extra_register_avatar"

        /**
         * After a successful crop the caller gets this requestCode back with RESULT_OK.
         */
        fun launch(activity: Activity, path: String, register: Boolean, requestCode: Int) {
            val intent = Intent(activity, ProfileCropActivity::class.java)
            intent.putExtra(EXTRA_SOURCE_PATH, path)
            intent.putExtra(EXTRA_REGISTER_AVATAR, register)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}

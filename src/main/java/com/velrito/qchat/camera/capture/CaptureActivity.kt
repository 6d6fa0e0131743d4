/*
 * Runs a QR-code scanner screen that decodes either the live camera preview or a photo the user
 * picks. The camera opens only once two things hold: the preview surface exists and camera
 * permission is granted. That happens in onResume when the surface survived a pause, or else in
 * surfaceCreated, and onPause undoes it by turning the torch off, quitting the handler and closing
 * the driver. A picked photo's path comes back as an EventBus Event, so registration follows
 * onResume and onPause. Text decoded by either route goes through handleResult to QRCodeManager.
 */
package com.velrito.qchat.camera.capture

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.Result
import com.velrito.qchat.R
import com.velrito.qchat.account.activity.AccountQRCodeActivity
import com.velrito.qchat.camera.capture.camera.CameraManager
import com.velrito.qchat.camera.capture.util.BeepManager
import com.velrito.qchat.camera.capture.util.CaptureActivityHandler
import com.velrito.qchat.camera.capture.util.InactivityTimer
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.show
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.L
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.QRCodeManager
import com.velrito.qchat.photo.SingleSelectPhotoFragment
import com.tbruyelle.rxpermissions2.RxPermissions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 打开相机扫描二维码，也可以从选择的图片中识别二维码
 */
@SuppressLint("CheckResult")
class CaptureActivity : BaseActivity(), View.OnClickListener, SurfaceHolder.Callback {

    // SurfaceView的surface是否已创建
    private var hasSurface: Boolean = false
    /**
     * Reset by onActivity on every decode, paused and resumed with the activity, and shut down in
     * onDestroy.
     */
    private lateinit var inactivityTimer: InactivityTimer
    private lateinit var beepManager: BeepManager
    /**
     * Mirrors the torch state, so the button can flip it and onPause knows whether to switch it
     * off.
     */
    private var lightOn = false

    /**
     * Replaced in every onResume, so it must be assigned before initCamera reads it.
     */
    lateinit var cameraManager: CameraManager
        private set

    /**
     * Null whenever no camera session is running; getHandler exposes it as a plain Handler.
     */
    private var captureHandler: CaptureActivityHandler? = null

    // 扫描框在相机图像中的区域（和SurfaceView的分辨率无关）
    var captureRect: Rect? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_capture)
        // 保持Activity处于唤醒状态
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 处理标题栏按钮事件
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

            override fun onTitleRightClick(v: View) {
                // The picker is tagged with EVENT_SCAN_PHOTO_QRCODE, so its result event is routed
                // to handlePhotoResult.
                SingleSelectPhotoFragment.newInstance(EVENT_SCAN_PHOTO_QRCODE, true).show(this@CaptureActivity)
            }

            override fun onTitleOverflowClick(v: View) {
                super.onTitleOverflowClick(v)
            }
        })

        findViewById<ImageView>(R.id.flash).setOnClickListener(this)
        findViewById<TextView>(R.id.flash_toggle).setOnClickListener(this)
        findViewById<TextView>(R.id.qrcode).setOnClickListener(this)

        // 声音震动
        inactivityTimer = InactivityTimer(this)
        beepManager = BeepManager(this)

        initCaptureLineAnim()
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        EventBus.getDefault().register(this)
        // A new manager each time, because onPause closed the driver of the previous one.
        cameraManager = CameraManager(application)

        // Cleared so that initCamera builds a fresh handler bound to the new manager.
        captureHandler = null

        // A surface that survived the pause will not fire surfaceCreated again, so the camera must
        // be opened here.
        if (hasSurface) {
            // surface已存在，直接打开相机
            initCamera(findViewById<SurfaceView>(R.id.preview).holder)
        } else {
            // 重置surface回调
            findViewById<SurfaceView>(R.id.preview).holder.addCallback(this)
        }

        inactivityTimer.onResume()
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        EventBus.getDefault().unregister(this)

        // The torch is switched off while the driver is still open, before closeDriver below.
        if (lightOn) {
            cameraManager.setTorch(false)
            lightOn = !lightOn
            findViewById<ImageView>(R.id.flash).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            findViewById<TextView>(R.id.flash_toggle).text = "开启电筒照明"
        }

        // Decoding is stopped before the camera is closed, so the handler never works on a
        // released camera.
        if (captureHandler != null) {
            captureHandler!!.quitSynchronously()
            captureHandler = null
        }
        inactivityTimer.onPause()
        beepManager.close()
        // 关闭摄像机，如果SurfaceView不在，那么就移除回调
        cameraManager.closeDriver()

        // The callback is dropped only when the surface is gone, matching onResume, which adds it
        // again only in that case.
        if (!hasSurface) {
            findViewById<SurfaceView>(R.id.preview).holder.removeCallback(this@CaptureActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        inactivityTimer.shutdown()
        beepManager.release()
    }


    /**
     * 打开相机，初始化界面
     */
    fun initCamera(surfaceHolder: SurfaceHolder?) {
        // A null holder throws, and a second call while the camera is open returns early. Any
        // exception while opening shows a dialog that finishes the activity.
        if (surfaceHolder == null) {
            throw IllegalStateException("No SurfaceHolder provided")
        }
        if (cameraManager.isOpen) {
            Log.w("Scanner", "initCamera() while already open -- late SurfaceView callback?")
            return
        }
        try {
            cameraManager.openDriver(surfaceHolder)

            // An existing handler is kept, so repeated calls never create a second one.
            if (captureHandler == null) {
                captureHandler = CaptureActivityHandler(this, cameraManager)
            }

            // Runs after openDriver, because the !! reads below expect the camera resolution to be
            // known.
            initCaptureRect()

        } catch (e: Exception) {
            e.printStackTrace()
            displayFrameworkBugMessageAndExit()
        }

    }

    /**
     * 初始化截取的矩形区域
     */
    private fun initCaptureRect() {
        val location = IntArray(2)

        findViewById<MaskView>(R.id.capture).getLocationInWindow(location)
        // 相机分辨率的宽高与屏幕方向相反，所以这里宽高调换位置
        val left = location[0] * cameraManager.getCameraResolution()!!.y / findViewById<ConstraintLayout>(R.id.container).width
        // The status bar height is subtracted so that top is measured from below the bar.
        val top = (location[1] - DeviceUtils.getStatusBarHeight(this)) * cameraManager.getCameraResolution()!!.x / findViewById<ConstraintLayout>(R.id.container).height
        val right = left + findViewById<MaskView>(R.id.capture).width * cameraManager.getCameraResolution()!!.y / findViewById<ConstraintLayout>(R.id.container).width
        val bottom = top + findViewById<MaskView>(R.id.capture).height * cameraManager.getCameraResolution()!!.x / findViewById<ConstraintLayout>(R.id.container).height
        captureRect = Rect(left, top, right, bottom)
    }

    /**
     * 扫描线动画
     */
    private fun initCaptureLineAnim() {
        // Moves scan_line from the top of its parent (0) to the bottom (1.0) over 3 seconds at
        // linear speed, restarting forever.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f)
        animation.interpolator = LinearInterpolator()
        animation.duration = 3000
        animation.repeatCount = TranslateAnimation.INFINITE
        animation.repeatMode = Animation.RESTART
        findViewById<View>(R.id.scan_line).startAnimation(animation)
    }

    fun getHandler(): Handler? {
        return captureHandler
    }

    fun handleDecode(rawResult: Result?) {
        // The inactivity timer is reset even when the result is null.
        inactivityTimer.onActivity()
        if (rawResult != null) {
            handleResult(rawResult)
        }
    }

    fun handleResult(result: Result) {
        L.i(TAG, "QRCode: ${result.text}")
        val qrCode = result.text
        QRCodeManager.handleQRCode(this@CaptureActivity, qrCode)
    }

    /**
     * Decodes on a background thread and goes back to the UI thread to close the progress dialog.
     * A null result only shows a notice and leaves the scanner running.
     */
    private fun handlePhotoResult(path: String) {
        showProgress("正在处理...")

        doAsync {
            val result = QRCodeManager.decodePath(path)
            uiThread {
                dismissProgress()
                if (result != null) {
                    handleResult(result)
                } else {
                    alert("图片中未发现二维码", "提示") {
                        positiveButton("确定") {}
                    }.show()
                }
            }
        }
    }

    /**
     * The dialog can't be cancelled, so its button, which finishes the activity, is the only way
     * out.
     */
    private fun displayFrameworkBugMessageAndExit() {
        alert("相机打开出错，请稍后重试", "提示") {
            positiveButton("确定") {
                finish()
            }
        }.apply {
            isCancelable = false
        }.show()
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // Makes the next onResume add the callback again and lets onPause remove it.
        hasSurface = false
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        // The guard stops repeated callbacks from asking twice. The camera opens only after
        // permission is granted, and a denial shows a dialog that finishes the activity.
        if (!hasSurface) {
            hasSurface = true
            RxPermissions(this).request(Manifest.permission.CAMERA).subscribe {
                if (it) {
                    initCamera(holder)
                } else {
                    alert("请打开相机权限", "提示") {
                        positiveButton("确定") {
                            finish()
                        }
                    }.show()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            // Only this action is handled. obj1 is cast to String as the image path, and any other
            // type would throw.
            EVENT_SCAN_PHOTO_QRCODE -> {
                if (event.obj1 != null) {
                    handlePhotoResult(event.obj1 as String)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flash, R.id.flash_toggle -> {
                // The torch is set to the opposite of lightOn before the flag flips. The icon tint
                // and label then follow the new state.
                cameraManager.setTorch(!lightOn)
                lightOn = !lightOn
                if (lightOn) {
                    findViewById<ImageView>(R.id.flash).setColorFilter(ContextCompat.getColor(this, R.color.yellow), PorterDuff.Mode.SRC_IN)
                    findViewById<TextView>(R.id.flash_toggle).text = "关闭电筒照明"
                } else {
                    findViewById<ImageView>(R.id.flash).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    findViewById<TextView>(R.id.flash_toggle).text = "开启电筒照明"
                }
            }
            R.id.qrcode -> {
                startActivity(Intent(this@CaptureActivity, AccountQRCodeActivity::class.java))
            }
        }
    }

    companion object {
        /**
         * The same key is given to SingleSelectPhotoFragment and matched in onEventBus.
         */
        private val EVENT_SCAN_PHOTO_QRCODE = "event_scan_photo_qrcode"

        private val TAG = "CaptureActivity"
    }

}

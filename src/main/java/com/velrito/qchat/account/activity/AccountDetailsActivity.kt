/*
 * Shows the signed-in account's profile and lets the user edit it, entering with a shared-element
 * transition that lands on the avatar. onCreate fills the fields from the locally stored friend
 * detail. It holds the enter transition until the avatar image load ends, then redraws the fields
 * when the server copy arrives. A new avatar comes back either as a crop result or as an EventBus
 * event, and both paths end in updateProfile. A back press first plays the scroll view and title
 * exit animations, and the real back navigation runs only when the scroll view reports the end of
 * its animation.
 */
package com.velrito.qchat.account.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.util.Pair
import android.transition.Fade
import android.view.View
import android.view.Window
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.ShareAccountDialog
import com.velrito.qchat.account.widget.AccountDetailsTransition
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.SharedElementActivity
import com.velrito.qchat.common.formatMobile
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.updateMyInfo
import com.velrito.qchat.register.ProfileCropActivity

import java.io.File

import kotlinx.android.synthetic.main.account_details_activity.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountDetailsActivity : SharedElementActivity() {

    companion object {

        /**
         * Posting an Event with this action and a File in obj1 starts an avatar upload while this
         * activity is registered on the bus.
         */
        const val EVENT_UPDATE_AVATAR = "event_update_avatar"

        /**
         * Request code for the crop screen; onActivityResult ignores results that carry any other
         * code.
         */
        private const val REQUEST_CODE_CROP = 1

        /**
         * With a pair, the view is passed as the shared element under its name. With null, the
         * activity starts plainly with no shared-element animation.
         */
        fun launch(context: Activity, sharedElements: Pair<View, String>?) {
            val intent = Intent(context, AccountDetailsActivity::class.java)
            if (sharedElements != null) {
                val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(context, sharedElements)
                ActivityCompat.startActivity(context, intent, optionsCompat.toBundle())
            } else {
                context.startActivity(intent)
            }
        }
    }

    /**
     * Read once on first access. Later events reload the detail and avatar through this same
     * object, not through a fresh currentAccount.
     */
    private val account by lazy { accountManager.currentAccount }
    /**
     * Holds the sign, email and address. It stays null until the database or the server supplies
     * it, and initView skips those fields while it is null.
     */
    private var friendDetailModel: FriendDetailModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView add content.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)

        // Loaded before the layout, so the first initView can already show the cached values.
        friendDetailModel = friendManager.getFriendDetailFromDB(account?.phone ?: "error")

        setContentView(R.layout.account_details_activity)
        // The enter transition waits here so the shared avatar animates onto the loaded image.
        // Both Glide callbacks resume it, and returning false lets Glide still update the view.
        supportPostponeEnterTransition()
        initClick()
        initView()
        ImageLoader.loadImage(avatar, object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                supportStartPostponedEnterTransition()
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                supportStartPostponedEnterTransition()
                return false
            }

        }, account?.avatar!!)

        initTransition()
        initAppBar()
        // The server result replaces the database copy only when it is non-null; otherwise the
        // cached values stay on screen.
        friendManager.getFriendDetailFromServer(account?.phone ?: "error") { friendDetailModel, it ->
            if (friendDetailModel != null) {
                this@AccountDetailsActivity.friendDetailModel = friendDetailModel
                initView()
            }
        }

        // Registered here and unregistered in onDestroy, so events arrive for the activity's whole
        // lifetime, including while it is stopped.
        EventBus.getDefault().register(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on non-null data that carries the crop request code and RESULT_OK; the cropped
        // file path is read from the "path" extra.
        if (data != null) {
            if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
                val path = data.getStringExtra("path")
                updateProfile(File(path))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initClick() {
        back.setOnClickListener {
            onBackPressed()
        }
        qr_code.setOnClickListener {
            startActivity(Intent(this@AccountDetailsActivity, AccountQRCodeActivity::class.java))
        }
        edit_account.setOnClickListener {
            startActivityForResult(Intent(this@AccountDetailsActivity, EditAccountInfoActivity::class.java), 0)
        }
        update_avatar.setOnClickListener {
            ProfileCropActivity.launch(this@AccountDetailsActivity, account?.avatar!!, false, REQUEST_CODE_CROP)
        }
        move.setOnClickListener {
            // The dialog is built on the first tap and reused on every later tap.
            if (null == shareAccount) {
                shareAccount = account?.let { ShareAccountDialog.newInstance(it.phone) }
                shareAccount?.init(this@AccountDetailsActivity, object : ShareAccountDialog.OnListener {
                    override fun onListener(code: Int, codeStr: String?) {
                    }

                })
            }
            shareAccount?.show(supportFragmentManager, "shareAccount")
        }
        btn_logout.setOnClickListener {
            // A successful logout closes this screen. A failed one shows the returned message, or
            // a default text when the message is null.
            accountManager.logout { success: Boolean, message: String? ->
                if (success) {
                    finish()
                } else {
                    Toast.makeText(this@AccountDetailsActivity, message
                            ?: "登出失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun initView() {
        // Local copies let the mutable properties be smart-cast after the null checks.
        val friendDetailModel = friendDetailModel
        if (friendDetailModel != null) {
            sign.text = friendDetailModel.sign
            email.text = friendDetailModel.email
            address.text = friendDetailModel.address
        }

        val account = account

        if (account != null) {
            phone.text = String.format(resources.getString(R.string.hint_register_phone_for_account_info), account.phone.formatMobile())
            name.text = account.name
        }
    }

    /**
     * Cached share dialog; null until the move button is first tapped.
     */
    private var shareAccount: ShareAccountDialog? = null

    private fun initTransition() {
        // The end of the scroll view's exit animation is the only path to the real back navigation
        // in backPressed.
        bottomNestedScrollView.setListener(object : AccountDetailsTransition.Listener {
            override fun onAnimationEnd() {
                backPressed()
            }
        })
        window.enterTransition = Fade()
        window.exitTransition = Fade()
        setEnterSharedElementCallback()
    }

    private fun initAppBar() {
        // The toolbar takes 8% of the device height; for example, a 2000 px screen gives 160 px.
        toolbar.layoutParams.height = (DeviceUtils.getHeight() * 0.08).toInt()
        app_bar.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollRange = appBarLayout.measuredHeight - titleView.measuredHeight
            // verticalOffset runs from 0 to -totalScrollRange while collapsing, so the alpha goes
            // from 0 to 1. For example, an offset of -150 with a range of 300 gives 0.5.
            titleView.setTitleAlpha(-verticalOffset.toFloat() / totalScrollRange)
        }
    }

    /**
     * Runs on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_current_account_info_changed" -> {
                avatar.loadImage(account?.avatar)
                friendDetailModel = friendManager.getFriendDetailFromDB(account?.phone ?: "error")
                initView()
            }
            EVENT_UPDATE_AVATAR -> {
                val file = event.obj1 as? File
                if (file != null) {
                    updateProfile(file)
                }
            }
        }
    }

    private fun updateProfile(file: File) {
        // Without an account, nothing happens. Otherwise progress stays visible until the
        // callback, and the current phone and name are sent along with the new avatar file.
        if (account == null) return
        showProgress("正在处理...")
        accountManager.updateMyInfo(account!!.phone, account!!.name, file) { success, message ->
            if (!success) {
                Toast.makeText(this@AccountDetailsActivity, message ?: "更新失败",
                        Toast.LENGTH_SHORT).show()
            }
            dismissProgress()
        }
    }

    /**
     * Maps the "image" name onto the avatar view and starts both entry animators once the shared
     * elements are mapped.
     */
    override fun onMapEnterSharedElements(names: List<String>?, sharedElements: Map<String, View>?) {
        super.onMapEnterSharedElements(names, sharedElements)
        (sharedElements as MutableMap<String, View>)["image"] = avatar
        bottomNestedScrollView.startAnimator()
        titleView.startAnimator()
    }

    /**
     * Back presses only start the exit animations; navigation waits for the scroll view's
     * animation-end listener.
     */
    override fun onBackPressed() {
        bottomNestedScrollView.exitTransition()
        titleView.exitTransition()
    }

    /**
     * Called from the animation-end listener to run the superclass back handling that the override
     * above withholds.
     */
    fun backPressed() {
        super.onBackPressed()
    }
}

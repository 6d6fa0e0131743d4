/*
 * Lets the user pick an avatar and type a name, then creates a circle through circleManager and,
 * on success, offers a dialog that leads to the circle's details screen. The avatar bitmap arrives
 * only through an EventBus event with action "circle_avatar_result". That event handler and a text
 * watcher both recheck whether the finish button may be enabled. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, so events are handled only while the activity
 * exists.
 */
package com.velrito.qchat.circle

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.Toast
import android.content.Intent

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.save
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.media.MediaFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleCreateActivity : BaseActivity() {

    /**
     * Chosen avatar; stays null until the avatar event arrives, and while null the finish button
     * stays disabled.
     */
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_create)

        val finish = findViewById<LargeButton>(R.id.finish)
        // Starts disabled because neither a name nor an avatar exists yet.
        finish.isEnabled = false

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
            TitleBar.OnTitleButtonClickListener {

            override fun onTitleLeftClick(v: View) {
                finish()
            }

            override fun onTitleRightClick(v: View) {
                super.onTitleRightClick(v)
            }

            override fun onTitleOverflowClick(v: View) {
                super.onTitleOverflowClick(v)
            }
        })
        // Both the profile button and the avatar image open CircleProfileActivity.
        findViewById<LargeButton>(R.id.profile).setOnClickListener {
            startActivity(Intent(this, CircleProfileActivity::class.java))
        }
        findViewById<RoundedImageView>(R.id.avatar).setOnClickListener {
            startActivity(Intent(this, CircleProfileActivity::class.java))
        }
        findViewById<EditText>(R.id.field).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val allowed = s != null
                if (!allowed) return
                // Creating needs both a non-blank name and a chosen avatar
                val finish = findViewById<LargeButton>(R.id.finish)
                finish.isEnabled = s!!.trim().isNotEmpty() && bitmap != null
            }
        })
        findViewById<LargeButton>(R.id.finish).setOnClickListener {
            showProgress("")
            val result = tempPathForExt("jpg")
            // The bitmap is written to a fresh temp JPEG without being recycled, so it stays
            // displayed and can be saved again if creation fails; it is recycled only after a
            // dialog button is pressed following success.
            bitmap?.save(result, recycle = false)
            val media = MediaFactory.createForImage(result)
            val field = findViewById<EditText>(R.id.field)
            // The name is sent untrimmed; the callback always dismisses the progress, then shows
            // the success dialog or toasts the error, and shows nothing when a failure comes with
            // a null error.
            circleManager.createCircle(media, field.text.toString()) { success, circle, error ->
                dismissProgress()
                if (success && circle != null) {
                    createCircleSuccessHint(circle)
                } else if (error != null) {
                    val toast = Toast.makeText(this, error, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
        EventBus.getDefault().register(this)
    }

    fun createCircleSuccessHint(circle: CircleModel) {
        NormalDialog().apply {
            backgroundColor = R.color.color_transparent_yellow
            okText = "现在邀约"
            cancelText = "取消"
            // Auto-dismiss is off; each button handler instead finishes this activity after
            // launching the details screen.
            autoDismiss = false
            titleText = circle.name + "创建成功"
            contentText = "立即邀请密友加入圈子，共同探讨私密话题，体验群信息互动带给您的交流快感。点击邀请吧！"
            okEvent = {
                bitmap?.recycle()
                // The OK path passes true as the third launch argument, while cancel leaves it at
                // its default.
                CircleDetailsActivity.launch(circle.id, this@CircleCreateActivity, true)
                finish()
            }
            cancelEvent = {
                bitmap?.recycle()
                CircleDetailsActivity.launch(circle.id, this@CircleCreateActivity)
                finish()
            }
        }.show(supportFragmentManager, "")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the handler may update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "circle_avatar_result" -> {
                bitmap = event.obj1 as Bitmap
                val avatar = findViewById<RoundedImageView>(R.id.avatar)
                avatar.setImageBitmap(bitmap)
                val finish = findViewById<LargeButton>(R.id.finish)
                val text = findViewById<EditText>(R.id.field).text
                // The bitmap was just set, so only the name decides; for example a name of "  "
                // trims to empty and keeps the button disabled.
                finish.isEnabled = text.trim().isNotEmpty()
            }
        }
    }
}

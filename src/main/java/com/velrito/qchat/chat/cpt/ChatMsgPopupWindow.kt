/*
 * Shows a horizontally scrolling action bar for one chat message, with collect, copy, forward,
 * delete, revoke and play-mode buttons. showAsMessage first calls ensurePopup, which stores the
 * message and its session and decides which buttons are visible. It then places the bar above the
 * message view, below it, or centred in the parent, and shows the matching pointer triangle. Every
 * button goes to onClick, which acts on the stored message through the account managers and then
 * dismisses the bar. One instance can be shown many times, so each show resets visibility from
 * scratch.
 */
package com.velrito.qchat.chat.cpt

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatForwardActivity
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.copyToClipboard
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.voice.AudioPlayer
import com.tbruyelle.rxpermissions2.RxPermissions

import org.jetbrains.anko.alert

/**
 * The context must be a BaseActivity, because init casts it to create RxPermissions; any other
 * context makes construction throw ClassCastException.
 */
class ChatMsgPopupWindow(val context: Context, val parent: ViewGroup): PopupWindow(MATCH_PARENT, WRAP_CONTENT), View.OnClickListener {

    private val topTriangle: ImageView
    private val bottomTriangle: ImageView
    private val scrollView: HorizontalScrollView
    private val container: LinearLayout

    /**
     * The parent's screen position is read once in init, so the placement math assumes the parent
     * is still where it was at construction.
     */
    private val parentLocation = IntArray(2)
    private val popupHeight: Int
    private val popupOffset: Int

    private val rxPermissions: RxPermissions

    /**
     * Set by ensurePopup and read by onClick, so clicks only work after showAsMessage has run at
     * least once.
     */
    private lateinit var message: MessageModel
    private var session: SessionModel? = null

    init {

        contentView = View.inflate(context, R.layout.popup_chat_msg_frame, null)
        // Measuring with 0 specs (unspecified) gives the layout's natural size, which popupHeight
        // reads below; without this call measuredHeight would still be 0.
        contentView.measure(0, 0)

        topTriangle = contentView.findViewById(R.id.top_triangle)
        bottomTriangle = contentView.findViewById(R.id.bottom_triangle)
        scrollView = contentView.findViewById(R.id.scroll_view)
        container = contentView.findViewById(R.id.container)

        // Each direct child of container is treated as an action button, so one listener covers
        // them all and onClick tells them apart by id.
        for (i in 0 until container.childCount) {
            container.getChildAt(i).setOnClickListener(this)
        }

        popupHeight = contentView.measuredHeight
        popupOffset = DeviceUtils.dp2Px(context, 2f)

        // 加上这句话即可点击外面或者按下返回键让popupwindow消失
        setBackgroundDrawable(ColorDrawable())
        isFocusable = true
        isOutsideTouchable = true

        parent.getLocationOnScreen(parentLocation)

        rxPermissions = RxPermissions(context as BaseActivity)
    }

    private fun ensurePopup(msg: MessageModel) {
        message = msg
        session = sessionManager.getSession(msg.sessionId)

        // An earlier show may have hidden buttons, so everything is made visible again before the
        // rules below hide some of them.
        for (i in 0 until container.childCount) {
            container.getChildAt(i).visibility = View.VISIBLE
        }

        // With source 0 the bar aligns to the end, otherwise to the start; revoke can only stay
        // visible in the source 0 branch with status 2, and the later rules can still hide it.
        if (message.source == 0) {
            (contentView as LinearLayout).gravity = Gravity.END

            // status 不为 2 时隐藏收藏、转发和撤回
            if (message.status != 2) {
                container.findViewById<View>(R.id.collect).visibility = View.GONE
                container.findViewById<View>(R.id.forward).visibility = View.GONE
                container.findViewById<View>(R.id.revoke).visibility = View.GONE
            }
        } else {
            (contentView as LinearLayout).gravity = Gravity.START

            // 接收到的消息不能撤回
            container.findViewById<View>(R.id.revoke).visibility = View.GONE
        }

        val playMode = container.findViewById<TextView>(R.id.play_mode)
        // Only type 3 gets the play_mode button, and its label follows the current
        // configManager.audioPlayerMode.
        if (message.type != 3) {
            playMode.visibility = View.GONE
        } else {
            playMode.visibility = View.VISIBLE
            playMode.text = if (configManager.audioPlayerMode == 0) "听筒模式" else "外放模式"
        }

        // 阅后即焚，强制消息
        if (message.destroy > 0) {
            container.findViewById<View>(R.id.collect).visibility = View.GONE
            container.findViewById<View>(R.id.copy).visibility = View.GONE
            container.findViewById<View>(R.id.forward).visibility = View.GONE
            container.findViewById<View>(R.id.revoke).visibility = View.GONE
        } else if (message.urgent) {
            container.findViewById<View>(R.id.collect).visibility = View.GONE
            container.findViewById<View>(R.id.copy).visibility = View.GONE
            container.findViewById<View>(R.id.forward).visibility = View.GONE
        } else if (message.type == 1) {
            container.findViewById<View>(R.id.copy).visibility = View.GONE
        } else if (message.type == 2) {
            container.findViewById<View>(R.id.copy).visibility = View.GONE
        } else if (message.type == 3) {
            val content = message.content
            // A type 3 message keeps copy only when its content is non-null and non-empty.
            if (content == null || content.isEmpty()) {
                container.findViewById<View>(R.id.copy).visibility = View.GONE
            }
        } else if (message.type == 5) {
            container.findViewById<View>(R.id.collect).visibility = View.GONE
            container.findViewById<View>(R.id.copy).visibility = View.GONE
            container.findViewById<View>(R.id.forward).visibility = View.GONE
            container.findViewById<View>(R.id.revoke).visibility = View.GONE
        } else if (message.type == 6) {
            container.findViewById<View>(R.id.collect).visibility = View.GONE
            container.findViewById<View>(R.id.copy).visibility = View.GONE
            container.findViewById<View>(R.id.forward).visibility = View.GONE
            container.findViewById<View>(R.id.revoke).visibility = View.GONE
        }
    }

    fun showAsMessage(v: View, msg: MessageModel) {
        ensurePopup(msg)

        val location = IntArray(2)
        v.getLocationOnScreen(location)

        // Example: parent top at y=200 and bubble top at y=250 give spaceTop 50; with popupHeight
        // 60 and popupOffset 4 the top check fails, so the space below is tried next.
        val spaceTop = location[1] - parentLocation[1]
        val spaceBottom = parentLocation[1] + parent.height - location[1] - v.height

        if (spaceTop >= popupHeight + popupOffset) {
            // 上方空间足够，显示在气泡上方
            topTriangle.visibility = View.GONE
            bottomTriangle.visibility = View.VISIBLE

            // showAsDropDown places the popup under v's bottom edge, so shifting up by v.height
            // reaches v's top and popupHeight+popupOffset lifts the bar clear of it; for example
            // 100+60+4 gives a y offset of -164.
            showAsDropDown(v, 0, -(v.height + popupHeight + popupOffset))
        } else if (spaceBottom >= popupHeight + popupOffset) {
            // 下方空间足够，显示在气泡下方
            topTriangle.visibility = View.VISIBLE
            bottomTriangle.visibility = View.GONE

            showAsDropDown(v, 0, popupOffset)
        } else {
            topTriangle.visibility = View.GONE
            bottomTriangle.visibility = View.VISIBLE

            // Neither side fits, so the bar is centred on the parent: with parent height 1000 and
            // popupHeight 60 the offset is -530, which puts the bar's top 470 px below the
            // parent's top.
            showAsDropDown(parent, 0, -(parent.height + popupHeight) / 2)
        }

        // Resets the horizontal scroll so the first button is in view on every show.
        scrollView.scrollTo(0, 0)
    }

    @SuppressLint("CheckResult")
    fun launchChangeVudioPlayMode() {
        // The callback gets whether the permission was granted; mode 0 calls changeToReceiverMode
        // and any other value calls changeToSpeakerMode, and nothing here writes the mode back to
        // configManager.
        rxPermissions.request(Manifest.permission.MODIFY_AUDIO_SETTINGS).subscribe {
            if (it) {
                if (configManager.audioPlayerMode == 0) {
                    AudioPlayer.INSTANCE.changeToReceiverMode()
                } else {
                    AudioPlayer.INSTANCE.changeToSpeakerMode()
                }
            } else {
                val builder = context.alert("请打开录音权限", "提示") {
                    positiveButton("确定") {}
                }
                // Not cancelable, so the dialog closes only through its button.
                builder.isCancelable = false
                builder.show()
            }
        }
    }

    override fun onClick(v: View?) {

        // A null view dismisses the bar without running any action.
        if (v == null) {
            dismiss()
            return
        }

        when(v.id) {

            R.id.collect -> {
                collectionManager.collection(message) {
                    success, error ->
                    val hint = if (success) "收藏成功" else (error ?: "收藏失败")
                    Toast.makeText(v.context, hint, Toast.LENGTH_SHORT).show()
                }
            }

            R.id.copy -> {
                val content = message.content
                // Checked again here because copy stays visible for types whose content may still
                // be null or empty.
                if (!content.isNullOrEmpty()) {
                    val b = content.copyToClipboard()
                    Toast.makeText(v.context, if (b) "复制成功" else "复制失败", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(v.context, "消息无内容", Toast.LENGTH_SHORT).show()
                }
            }

            R.id.forward -> {
                ChatForwardActivity.jumpActivity(v.context, message.id)
            }

            R.id.delete -> {
                messageManager.delete(message)
            }

            R.id.revoke -> {
                // Revoke runs only when ensurePopup found a session for the message, and its
                // result callback does nothing.
                session?.let {
                    messageManager.revoke(message, it) {

                    }
                }
            }

            R.id.play_mode -> {
                launchChangeVudioPlayMode()
            }
        }

        // Every id, handled or not, ends by dismissing the bar, including play_mode, whose
        // permission request finishes later.
        dismiss()
    }
}

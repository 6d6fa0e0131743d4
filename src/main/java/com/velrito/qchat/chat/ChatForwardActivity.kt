/*
 * Picks a friend or circle and sends something to its chat: an existing message (forward), a
 * text such as a shared link, or a local image or video file from a voice image. The targets are
 * listed with ChatForwardAdapter, friends first in the friend list's order, then circles; a tap
 * asks for confirmation, sends through MessageManager and closes the screen.
 */
package com.velrito.qchat.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.ext
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChatForwardActivity : BaseActivity() {

    private lateinit var adapter: ChatForwardAdapter
    private var mode = MODE_FORWARD
    /**
     * The message id, the text or the file path, by mode.
     */
    private var content = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_forward)

        mode = intent.getIntExtra(EXTRA_MODE, MODE_FORWARD)
        content = intent.getStringExtra(EXTRA_CONTENT) ?: ""

        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setTitle(if (mode == MODE_FORWARD) "转发给" else "发送给")
        titleBar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        adapter = ChatForwardAdapter { position -> confirming(position) }
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        adapter.reset(loadTargets())
    }

    /**
     * Friends (close friends, then the others, as the friend list sorts them) before circles, the
     * order ChatForwardAdapter's section headers expect. The robot and friends still being
     * invited are left out.
     */
    private fun loadTargets(): List<Any> {
        val targets = arrayListOf<Any>()
        val sorter = sessionManager.sorter
        val sortedFriends = sorter.getSortedFriends()
        for (group in 0..1) {
            sortedFriends[group]?.forEach { friend ->
                if (friend.type == 0 || friend.type == 1) {
                    targets.add(friend)
                }
            }
        }
        targets.addAll(sorter.getSortedCircles())
        return targets
    }

    private fun confirming(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val target = adapter.getItem(position)
        val name = when (target) {
            is FriendModel -> target.displayName
            is CircleModel -> target.name
            else -> return
        }
        alert("确定发送给“$name”？", "提示") {
            positiveButton("发送") { sending(target) }
            negativeButton("取消") { }
        }.show()
    }

    private fun sending(target: Any) {
        val session = when (target) {
            is FriendModel -> sessionManager.createSession(target.id, 0)
            is CircleModel -> sessionManager.createSession(target.id, 1)
            else -> return
        }
        when (mode) {
            MODE_FORWARD -> {
                val message = messageManager.getMessage(content)
                if (message == null) {
                    Toast.makeText(this, "消息不存在", Toast.LENGTH_SHORT).show()
                    return
                }
                messageManager.forward(message, session)
                sent()
            }
            MODE_TEXT -> {
                val error = messageManager.send(content, session)
                if (error != null) {
                    Toast.makeText(this, error.sendingDescription, Toast.LENGTH_SHORT).show()
                    return
                }
                sent()
            }
            MODE_VOICEIMG -> sendingFile(session)
        }
    }

    /**
     * Decoding and copying the file takes a while, so it runs off the main thread behind a
     * progress dialog.
     */
    private fun sendingFile(session: SessionModel) {
        val path = content
        val ext = path.ext()?.lowercase() ?: ""
        showProgress("正在发送")
        doAsync {
            val media: MediaModel? = try {
                if (VIDEO_EXTS.contains(ext)) {
                    MediaFactory.createForVideo(path)
                } else {
                    MediaFactory.createForImage(path)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
            // The factories give an empty model (no file) when the path cannot be read.
            val success = media != null && media.filePath.isNotEmpty() &&
                    messageManager.send(listOf(media), session)
            uiThread { activity ->
                activity.dismissProgress()
                if (success) {
                    activity.sent()
                } else {
                    Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun sent() {
        Toast.makeText(this, "已发送", Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_CONTENT = "extra_content"

        private const val MODE_FORWARD = 0
        private const val MODE_TEXT = 1
        private const val MODE_VOICEIMG = 2

        private val VIDEO_EXTS = setOf("mp4", "3gp", "mov", "mkv", "avi")

        /**
         * Forwards the stored message with this id.
         */
        fun jumpActivity(context: Context, messageId: String) {
            launch(context, MODE_FORWARD, messageId)
        }

        /**
         * Sends the url as a text message.
         */
        fun jumpActivityForSendTextMessage(activity: Activity, url: String) {
            launch(activity, MODE_TEXT, url)
        }

        /**
         * Sends a local image or video file; the file extension tells which.
         */
        fun jumpActivityForSendVoiceimg(context: Context, path: String) {
            launch(context, MODE_VOICEIMG, path)
        }

        private fun launch(context: Context, mode: Int, content: String) {
            val intent = Intent(context, ChatForwardActivity::class.java)
            intent.putExtra(EXTRA_MODE, mode)
            intent.putExtra(EXTRA_CONTENT, content)
            // Callers may hold a non-activity context (a dialog's or a popup's view).
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}

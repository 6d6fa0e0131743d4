/*
 * Shows a bottom-anchored, full-width dialog offering three actions on a voice-image message's
 * media, plus a close button. All four buttons share one click handler that branches on view id.
 * The forward and save actions prefer the video over the image. Each uses a file that already
 * exists on disk directly, and otherwise fetches the media through MediaDownloader.prepareMedia
 * and continues in its callback. The collect action hands the whole content and the sender to
 * collectionManager. Callers construct the dialog, then call show(); every action dismisses it.
 */
package com.velrito.qchat.voiceimg.ui.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatForwardActivity
import com.velrito.qchat.common.savePhoto
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.media.MediaDownloader
import com.velrito.qchat.voiceimg.model.VIContentModel
import java.io.File

/**
 * content supplies the video and image paths that the forward and save actions inspect, and sender
 * is passed only to the collect action.
 */
class VoiceimgOptionsDialog(
    context: Context,
    private var content: VIContentModel,
    private var sender: String
) : View.OnClickListener {

    /**
     * Created once per instance and reused by show() and dismiss(); nothing is shown until show()
     * is called.
     */
    private var mDialog = Dialog(context, R.style.style_dialog)

    init {
        // Bottom gravity and zero decor padding let the window sit flush against the screen edges.
        mDialog.window.setGravity(Gravity.BOTTOM)
        mDialog.window.decorView.setPadding(0, 0, 0, 0)
        val lp = mDialog.window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The attributes object is assigned back so the window applies the width and height
        // changes.
        mDialog.window.attributes = lp
        // Inflated with a null root, so the layout's own root layout parameters are discarded;
        // sizing comes from the window attributes set above.
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_voiceimg_options, null)

        mDialog.setContentView(contentView)

        // All four views use this object as their click listener, so onClick must match every id
        // declared here.
        val option1 = contentView.findViewById<TextView>(R.id.voiceimg_dialog_first_option)
        option1.setOnClickListener(this)

        val option2 = contentView.findViewById<TextView>(R.id.voiceimg_dialog_second_option)
        option2.setOnClickListener(this)

        val option3 = contentView.findViewById<TextView>(R.id.voiceimg_dialog_third_option)
        option3.setOnClickListener(this)

        val close = contentView.findViewById<TextView>(R.id.voiceimg_dialog_close)
        close.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.voiceimg_dialog_first_option -> {
                // Media type passed to prepareMedia: 3 for video, 1 for image
                if (TextUtils.isEmpty(content.video)) {
                    if (!TextUtils.isEmpty(content.image)) {
                        // A path that already exists locally is forwarded as is, with no download.
                        if (File(content.image).exists()) {
                            ChatForwardActivity.jumpActivityForSendVoiceimg(
                                v.context,
                                content.image ?: throw NullPointerException()
                            )
                        } else {
                            // Example: video is empty and image names a missing file, so media
                            // type 1 is requested here. Forwarding happens only if the callback
                            // reports success and a non-empty url.
                            MediaDownloader.INSTANCE.prepareMedia(content, 1) { res, url ->
                                if (res && !TextUtils.isEmpty(url)) {
                                    ChatForwardActivity.jumpActivityForSendVoiceimg(
                                        v.context,
                                        url ?: throw NullPointerException()
                                    )
                                } else {
                                    val toast = Toast.makeText(v.context, "图片下载失败", Toast.LENGTH_SHORT)
                                    toast.show()
                                }
                            }
                        }
                    } else {
                        // Reached only when both video and image are null or empty.
                        val toast = Toast.makeText(v.context, "没有可发送的内容", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    if (File(content.video).exists()) {
                        ChatForwardActivity.jumpActivityForSendVoiceimg(
                            v.context,
                            content.video ?: throw NullPointerException()
                        )
                    } else {
                        MediaDownloader.INSTANCE.prepareMedia(content, 3) { res, url ->
                            if (res && !TextUtils.isEmpty(url)) {
                                ChatForwardActivity.jumpActivityForSendVoiceimg(
                                    v.context,
                                    url ?: throw NullPointerException()
                                )
                            } else {
                                val toast = Toast.makeText(v.context, "视频下载失败", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                }
                // Dismissal runs as soon as this branch returns, without waiting for the
                // prepareMedia callback. Toasts shown in that callback rely on v.context rather
                // than on the dialog.
                mDialog.dismiss()
            }
            R.id.voiceimg_dialog_second_option -> {
                // The callback reports a success flag and a message, and the failure toast appends
                // that message.
                collectionManager.collection(content, sender) { res, msg ->
                    if (res) {
                        val toast = Toast.makeText(v.context, "收藏成功", Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        val toast = Toast.makeText(v.context, "收藏失败,$msg", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                mDialog.dismiss()
            }
            R.id.voiceimg_dialog_third_option -> {
                // Uses the same video-first order and local-file-or-download choice as the forward
                // action, but every path ends in savePhoto, whose result flag picks the toast
                // text.
                if (TextUtils.isEmpty(content.video)) {
                    if (!TextUtils.isEmpty(content.image)) {
                        if (File(content.image).exists()) {
                            // The let only narrows the nullable path; the emptiness check above
                            // has already ruled out null.
                            content.image?.let { path ->
                                path.savePhoto { res, _ ->
                                    val toast = Toast.makeText(
                                        v.context,
                                        if (res) "保存成功" else "保存失败",
                                        Toast.LENGTH_SHORT
                                    )
                                    toast.show()
                                }
                            }
                        } else {
                            MediaDownloader.INSTANCE.prepareMedia(content, 1) { res, url ->
                                if (res && !TextUtils.isEmpty(url)) {
                                    (url ?: return@prepareMedia).savePhoto { res, _ ->
                                        val toast = Toast.makeText(
                                            v.context,
                                            if (res) "保存成功" else "保存失败",
                                            Toast.LENGTH_SHORT
                                        )
                                        toast.show()
                                    }
                                } else {
                                    val toast = Toast.makeText(v.context, "图片下载失败", Toast.LENGTH_SHORT)
                                    toast.show()
                                }
                            }
                        }
                    } else {
                        val toast = Toast.makeText(v.context, "没有可保存的内容", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    // Reached only when video is non-empty; an existing file is saved directly,
                    // and a missing one is downloaded as media type 3.
                    if (File(content.video).exists()) {
                        content.video?.let { path ->
                            path.savePhoto { res, _ ->
                                val toast = Toast.makeText(
                                    v.context,
                                    if (res) "保存成功" else "保存失败",
                                    Toast.LENGTH_SHORT
                                )
                                toast.show()
                            }
                        }
                    } else {
                        MediaDownloader.INSTANCE.prepareMedia(content, 3) { res, url ->
                            if (res && !TextUtils.isEmpty(url)) {
                                (url ?: return@prepareMedia).savePhoto { res, _ ->
                                    val toast = Toast.makeText(
                                        v.context,
                                        if (res) "保存成功" else "保存失败",
                                        Toast.LENGTH_SHORT
                                    )
                                    toast.show()
                                }
                            } else {
                                val toast = Toast.makeText(v.context, "视频下载失败", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                }
                // As with forwarding, this runs before any download or save callback completes.
                mDialog.dismiss()
            }
            R.id.voiceimg_dialog_close -> {
                // Close only dismisses and starts no action; unknown ids fall through to the empty
                // else branch.
                mDialog.dismiss()
            }
            else -> {
            }
        }
    }

    /**
     * Must be called after construction, because the constructor only builds and wires the dialog.
     */
    fun show() {
        mDialog.show()
    }

    /**
     * Lets a caller close the dialog from outside; the action branches call mDialog.dismiss()
     * directly.
     */
    fun dismiss() {
        mDialog.dismiss()
    }
}

/*
 * A share grid for one voiceimg item. Titles, logos and type codes are index-aligned arrays, and
 * each index becomes one grid cell. A tap either asks the listener to delete the item or shares
 * the item through ShareManager to the chosen platform. newInstance stores the id in the arguments
 * and passes the listener and delete flag through init. Only the flag is also kept in saved state.
 * Results arriving through shareCallback go to the listener, and then the dialog closes.
 */
package com.velrito.qchat.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.manager.share.ShareManager
import com.velrito.qchat.manager.share.SharePlatform

class ShareVoiceImgDialog : ShareGridDialog() {

    private lateinit var shareManager: ShareManager
    private var isHasDelete: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mOwnerActivity = activity
        shareManager = ShareManager(activity!!)
        // If the key is missing, the value falls back to true. Restoring it here is early enough,
        // because getShareList reads it later, in onCreateView.
        savedInstanceState?.also { isHasDelete = it.getBoolean("isHasDelete", true) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isHasDelete", isHasDelete)
    }

    // Null in a dialog that the system rebuilt, whose listener is not restored.
    private var onListener: OnListener? = null
    private lateinit var title: Array<String>
    /**
     * Entry i here matches entry i of title and titleType. The last entry is the delete cell.
     */
    private var titleLogo = intArrayOf(R.mipmap.ic_logo_app, R.mipmap.ic_logo_wx_im, R.mipmap.ic_logo_wx_time_line,
            R.mipmap.ic_logo_wb, R.mipmap.ic_logo_qq, R.drawable.svg_trash_can)
    // 0 QQ, 1 WeChat, 2 timeline, 3 Weibo, 4 in-app chat, 5 delete
    private val titleType = intArrayOf(4, 1, 2, 3, 0, 5)

    fun init(onListener: OnListener, isHasDelete: Boolean) {
        this.onListener = onListener
        this.isHasDelete = isHasDelete
    }

    override fun getShareList(): List<ShareGridModel> {

        // The loop below runs over title.indices, so the chosen array sets the number of cells. If
        // the no-delete array has five entries, the sixth logo and type are never used.
        title = if (isHasDelete) {
            resources.getStringArray(R.array.share_voice_image_title)
        } else {
            resources.getStringArray(R.array.share_voice_image_no_delete_title)
        }

        val list = ArrayList<ShareGridModel>()
        for (index in title.indices) {
            list.add(ShareGridModel(title[index], titleLogo[index], titleType[index]))
        }


        return list
    }


    override fun onAdapterClick(view: View, position: Int) {

        val shareGridModel = adapter.getItem(position)

        // Type 5 is delete. The dialog passes itself so the listener can act on it, for example to
        // close it.
        if (shareGridModel.titleType == 5) {
            onListener?.delete(this)
        } else {
            // Any code not listed falls back to in-app chat.
            val platform = when (shareGridModel.titleType) {
                0 -> SharePlatform.QQ
                1 -> SharePlatform.WECHAT
                2 -> SharePlatform.TIMELINE
                3 -> SharePlatform.WEIBO
                4 -> SharePlatform.CHAT
                else -> SharePlatform.CHAT
            }
            activity?.also {
                // shareId!! throws if no id was supplied. If the manager returns null for the id,
                // the tap does nothing.
                voiceimgManager.getVoiceimg(shareId!!)?.also { voiceimg ->
                    shareManager.share(
                            voiceimg, platform) { success: Boolean, msg: String? ->
                        if (!success && msg != null) {
                            // activity is read again because the callback may arrive after the
                            // dialog has detached.
                            activity?.also {
                                Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

        }
    }

    override fun shareCallback(code: Int, codeStr: String?) {
        onListener?.onListener(code, codeStr)
        // The listener hears the result before the exit animation starts.
        close()
    }

    interface OnListener {

        fun onListener(code: Int, codeStr: String?)
        fun delete(dialog: ShareVoiceImgDialog)
    }


    companion object {
        /**
         * The id goes into the arguments and so survives a rebuild. The listener is set only on
         * this instance.
         */
        fun newInstance(id: String, onListener: OnListener, isHasDelete: Boolean): ShareVoiceImgDialog {
            val dialog = ShareVoiceImgDialog()
            dialog.init(onListener, isHasDelete)
            val args = Bundle()
            args.putString(KEY_SHARE, id)
            dialog.arguments = args
            return dialog
        }
    }
}

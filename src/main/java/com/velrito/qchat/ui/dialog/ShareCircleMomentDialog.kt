/*
 * A share grid for a circle moment, built on ShareGridDialog, that adds set-top and delete actions
 * beside the share targets. newInstance stores the share id, set-top mode and delete flag in
 * arguments. onCreate restores the mode and flag from saved state if present, otherwise from
 * arguments, and onSaveInstanceState writes them back. getShareList pairs a string-array resource
 * by index with the logo and type arrays, and onAdapterClick routes each item by its type, either
 * to the listener or to ShareManager. setListener must be called before any click or share
 * callback, since onListener is lateinit.
 */
package com.velrito.qchat.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.share.ShareManager
import com.velrito.qchat.manager.share.SharePlatform

class ShareCircleMomentDialog : ShareGridDialog() {

    /**
     * Logos are matched to titles by index: index 5 is the set-top icon and index 6 the trash
     * icon.
     */
    private var titleLogoToHasStick = intArrayOf(R.mipmap.ic_logo_app, R.mipmap.ic_logo_wx_im, R.mipmap.ic_logo_wx_time_line, R.mipmap.ic_logo_wb, R.mipmap.ic_logo_qq, R.drawable.svg_set_top, R.drawable.svg_trash_can)
    private lateinit var title: Array<String>

    // 类型：0 QQ，1 微信，2 朋友圈，3 微博，4 聊天，5 删除，6 置顶
    private val titleTypeToHasStick = intArrayOf(
        4,
        1,
        2,
        3,
        0,
        6,
        5
    )
    private lateinit var shareManager: ShareManager
    private lateinit var onListener: OnListener
    /**
     * These defaults apply when neither saved state nor arguments carry the keys.
     */
    private var setTopType = SET_TOP_TYPE_SET
    private var isDelete = true

    companion object {
        const val KEY_SET_TOP_TYPE = "set_top_type"//置顶类型
        const val KEY_IS_DELETE = "isDelete"//是否显示删除

        const val SET_TOP_TYPE_NO_SHOW = 0//不显示
        const val SET_TOP_TYPE_SET = 1//设置置顶
        const val SET_TOP_TYPE_CANCEL = 2//取消置顶

        fun newInstance(shareId: String, setTopType: Int, isDelete: Boolean): ShareCircleMomentDialog {
            val shareCircleMomentDialog = ShareCircleMomentDialog()
            val bundle = Bundle()
            bundle.putString("shareId", shareId)
            bundle.putInt(KEY_SET_TOP_TYPE, setTopType)
            bundle.putBoolean(KEY_IS_DELETE, isDelete)
            shareCircleMomentDialog.arguments = bundle
            return shareCircleMomentDialog
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_SET_TOP_TYPE, setTopType)
        outState.putBoolean(KEY_IS_DELETE, isDelete)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over arguments, so a recreated dialog keeps the values it
        // saved rather than the original ones.
        if (savedInstanceState != null) {
            setTopType = savedInstanceState.getInt(KEY_SET_TOP_TYPE, setTopType)
            isDelete = savedInstanceState.getBoolean(KEY_IS_DELETE, isDelete)
        } else {
            if (arguments != null) {
                setTopType = arguments!!.getInt(KEY_SET_TOP_TYPE, setTopType)
                isDelete = arguments!!.getBoolean(KEY_IS_DELETE, isDelete)
            }
        }
        // The ShareManager is built from the host activity here, and activity!! throws if the
        // fragment is not attached.
        shareManager = ShareManager(activity!!)
        mOwnerActivity = activity
    }

    fun setListener(onListener: OnListener) {
        this.onListener = onListener
    }

    override fun getShareList(): List<ShareGridModel> {
        val titleLogo = titleLogoToHasStick
        val titleType = titleTypeToHasStick
        title = resources.getStringArray(R.array.share_circle_moment_has_stick_title)
        val shareGridList = ArrayList<ShareGridModel>()
        for (index in title.indices) {
            // The empty branch drops the delete entry when isDelete is false.
            if (index == title.size - 1 && !isDelete) {

            } else if (index == title.size - 2) {
                if (setTopType == SET_TOP_TYPE_CANCEL) {
                    shareGridList.add(ShareGridModel("取消置顶", titleLogo[index], titleType[index]))
                } else if (setTopType != SET_TOP_TYPE_NO_SHOW) {
                    shareGridList.add(ShareGridModel(title[index], titleLogo[index], titleType[index]))
                }
            } else {
                shareGridList.add(ShareGridModel(title[index], titleLogo[index], titleType[index]))
            }
        }
        return shareGridList
    }

    override fun onAdapterClick(view: View, position: Int) {
        val item = adapter.getItem(position)
        // Dispatches by titleType rather than position, so omitted entries do not shift which
        // action a tap triggers.
        when (item.titleType) {
            5 -> {
                onListener.delete()
                close()
            }
            6 -> {
                onListener.stick()
                close()
            }
            else -> {
                // Any type not listed falls back to CHAT.
                val sharePlatform = when (item.titleType) {
                    0 -> SharePlatform.QQ
                    1 -> SharePlatform.WECHAT
                    2 -> SharePlatform.TIMELINE
                    3 -> SharePlatform.WEIBO
                    4 -> SharePlatform.CHAT
                    else -> SharePlatform.CHAT
                }

                // Returns before sharing if the dialog is no longer attached to an activity.
                if (activity == null) {
                    return
                }
                // shareId!! throws if no id is set. If getMoment returns null, nothing is shared
                // and the dialog stays open.
                circleManager.getMoment(shareId!!)?.let {
                    // A failure shows a toast only when a reason is given and the activity is
                    // still present; success does nothing here.
                    shareManager.share(it, sharePlatform) { success, reason ->
                        if (!success && activity != null && reason != null) {
                            Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the share result code to the listener, then closes the dialog.
     */
    override fun shareCallback(code: Int, codeStr: String?) {
        onListener.onListener(code, codeStr)
        close()
    }

    /**
     * delete and stick are invoked for grid types 5 and 6; the dialog closes right after either
     * one.
     */
    interface OnListener {
        fun onListener(code: Int, codeStr: String?)
        fun delete()
        fun stick()
    }
}

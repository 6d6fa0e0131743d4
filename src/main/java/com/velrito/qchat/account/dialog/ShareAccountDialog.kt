/*
 * Supplies a grid of share targets for an account share and turns a tapped target into a
 * ShareManager call. newInstance stores the id under "shareId" in the fragment arguments. init
 * must be called before shareCallback runs, because shareCallback forwards to the lateinit
 * listener. Rows are built by pairing each string-array title with the logo and the type at the
 * same index, and that type decides the platform.
 */
package com.velrito.qchat.account.dialog

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.manager.share.ShareManager
import com.velrito.qchat.manager.share.SharePlatform
import com.velrito.qchat.ui.dialog.ShareGridDialog

class ShareAccountDialog : ShareGridDialog() {

    private var titleLogo = intArrayOf(
            R.mipmap.ic_logo_app,
            R.mipmap.ic_logo_wx_im,
            R.mipmap.ic_logo_wx_time_line,
            R.mipmap.ic_logo_wb,
            R.mipmap.ic_logo_qq,
            R.drawable.svg_trash_can
    )
    /**
     * Type codes read by onAdapterClick are 0 for QQ, 1 for WECHAT, 2 for TIMELINE and 3 for
     * WEIBO. Codes 4 and 5, and any other value, share as CHAT.
     */
    private val titleType = intArrayOf(
            4,
            1,
            2,
            3,
            0,
            5
    )
    private lateinit var title: Array<String>

    private lateinit var onListener: OnListener

    private lateinit var shareManager: ShareManager

    companion object {

        fun newInstance(id: String): ShareAccountDialog {
            val fragment = ShareAccountDialog()
            val bundle = Bundle()
            bundle.putString("shareId", id)
            fragment.arguments = bundle
            return fragment
        }
    }

    fun init(activity: Activity, onListener: OnListener) {
        mOwnerActivity = activity
        this.onListener = onListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the fragment attached to an activity at creation, or the !! throws.
        shareManager = ShareManager(activity!!)
    }

    override fun getShareList(): List<ShareGridModel> {
        title = resources.getStringArray(R.array.share_account_title)
        val list = ArrayList<ShareGridModel>()
        // The share_account_title array may hold at most six entries, the size of titleLogo and
        // titleType, or the indexing throws.
        for (i in 0..(title.size - 1)) {
            list.add(ShareGridModel(title[i], titleLogo[i], titleType[i]))
        }
        return list
    }

    override fun onAdapterClick(view: View, position: Int) {
        val titleType = adapter.getItem(position).titleType
        val sharePlatform: SharePlatform = when (titleType) {
            0 -> { // qq
                SharePlatform.QQ
            }
            1 -> { // wx_im
                SharePlatform.WECHAT
            }
            3 -> { // weibo
                SharePlatform.WEIBO
            }
            2 -> { // wx_time_line
                SharePlatform.TIMELINE
            }
            else -> {
                SharePlatform.CHAT
            }
        }
        if (activity != null) {
            shareManager.share(shareId!!, sharePlatform) { success, message ->
                if (!success && message != null) {
                    activity?.let {
                        val toast = Toast.makeText(it, message, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        close()
        return true
    }

    /**
     * Reports the result to the listener before starting the close animation.
     */
    override fun shareCallback(code: Int, codeStr: String?) {
        onListener.onListener(code, codeStr)
        close()
    }

    interface OnListener {
        fun onListener(code: Int, codeStr: String?)
    }

}

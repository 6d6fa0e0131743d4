/*
 * Picks one concrete IShare delegate from an integer share type when the object is built, then
 * forwards every share call to that delegate. Only the QQ, WX_IM, WX_TIMELINE and WB codes assign
 * the delegate. Bitmap web-page shares are the one call that is adapted before forwarding.
 */
package com.velrito.qchat.share

import android.app.Activity
import android.graphics.Bitmap

import com.velrito.qchat.common.util.FileUtil
import com.velrito.thirdparty.share.IShare
import com.velrito.thirdparty.share.MyQQShare
import com.velrito.thirdparty.share.WBShare
import com.velrito.thirdparty.share.WeiXinShare

class ShareFactory(private var activity: Activity, shareType: Int): IShare {
    companion object {
        const val SHARE_TYPE_QQ = 0
        const val SHARE_TYPE_WX_IM = 1
        const val SHARE_TYPE_WX_TIMELINE = 2
        const val SHARE_TYPE_WB = 3
        const val SHARE_TYPE_MY_CHAT = 4
        const val SHARE_TYPE_DELETE = 5
        const val SHARE_TYPE_STICK = 6
    }

    /**
     * Assigned only in init; for shareType 4, 5, 6 or any other value no branch matches, so it
     * stays unassigned.
     */
    private lateinit var share: IShare

    init {
        when (shareType) {
            SHARE_TYPE_QQ -> {
                share = MyQQShare(activity)
            }
            SHARE_TYPE_WX_IM -> {
                // The boolean is the only difference between the two WeiXinShare codes: true for
                // WX_IM, false for WX_TIMELINE.
                share = WeiXinShare(activity, true)
            }
            SHARE_TYPE_WX_TIMELINE -> {
                share = WeiXinShare(activity, false)
            }
            SHARE_TYPE_WB -> {
                share = WBShare(activity)
            }
        }
    }

    override fun shareText(text: String) {
        share.shareText(text)
    }

    override fun shareImage(imagePath: String) {
        share.shareImage(imagePath)
    }

    override fun shareWebPage(url: String, title: String, content: String, bm: Bitmap) {
        // A mutable property is not smart-cast after the is check, so the cast is written out
        // explicitly.
        if (share is MyQQShare) {
            // QQ shares web pages with an image file path instead of a bitmap
            (share as MyQQShare).shareWebPage(url, title, content, FileUtil.saveBitmapToImageFile(bm))
        } else {
            share.shareWebPage(url, title, content, bm)
        }
    }

    override fun shareWebPage(url: String, title: String, content: String, path: String) {
        share.shareWebPage(url, title, content, path)
    }
}

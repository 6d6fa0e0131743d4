/*
 * IShare implementation that forwards every call, with the same arguments, to the matching
 * launcher on WBEntryActivity. Unlike MyQQShare, it hands a Bitmap web-page share on instead of
 * rejecting it.
 */
package com.velrito.thirdparty.share

import android.app.Activity
import android.graphics.Bitmap

import com.velrito.qchat.wbapi.WBEntryActivity

class WBShare(private val mActivity:Activity) : IShare{
    override fun shareText(text: String) {
        WBEntryActivity.launchText(mActivity,text)
    }

    override fun shareWebPage(url: String, title: String, content: String, bm: Bitmap) {
        WBEntryActivity.launchWeb(mActivity,url,title,content,bm)
    }

    override fun shareWebPage(url: String, title: String, content: String, path: String) {
        WBEntryActivity.launchWeb(mActivity,url,title,content,path)
    }

    override fun shareImage(imagePath: String) {
        WBEntryActivity.launchImage(mActivity,imagePath)
    }
}

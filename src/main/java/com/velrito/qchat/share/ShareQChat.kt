/*
 * Declares ShareQChat as another IShare, overriding the text share, the image share and both
 * web-page overloads, the one taking a bitmap and the one taking a path.
 */
package com.velrito.qchat.share

import android.graphics.Bitmap

import com.velrito.thirdparty.share.IShare

class ShareQChat: IShare {
    override fun shareText(text: String) {
        TODO("not implemented")
    }

    override fun shareImage(imagePath: String) {
        TODO("not implemented")
    }

    override fun shareWebPage(url: String, title: String, content: String, bm: Bitmap) {
        TODO("not implemented")
    }

    override fun shareWebPage(url: String, title: String, content: String, path: String) {
        TODO("not implemented")
    }
}

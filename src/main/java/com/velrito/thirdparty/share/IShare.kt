/*
 * Share operations that each platform sharer implements, such as MyQQShare and WBShare. MyQQShare
 * reports its results through ShareSubject rather than return values.
 */
package com.velrito.thirdparty.share

import android.graphics.Bitmap

interface IShare {

    fun shareText(text: String)

    fun shareWebPage(url: String, title: String, content: String, bm: Bitmap)

    fun shareWebPage(url: String, title: String, content: String, path: String)

    fun shareImage(imagePath: String)

}

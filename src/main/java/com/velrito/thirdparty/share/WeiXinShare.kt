/*
 * Sends text, web pages and images to WeChat through its Open SDK. Each share wraps a media object
 * in a WXMediaMessage, puts that in a SendMessageToWX.Req with a timestamped transaction id and
 * the scene fixed at construction, and passes it to the IWXAPI registered in init. Shares that
 * start from an image path first download a bitmap on an io thread with RxJava, then build and
 * send the request on the main thread.
 */
package com.velrito.thirdparty.share

import com.velrito.qchat.common.util.ImageLoader
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException

class WeiXinShare(private var context: Context, private var isSession: Boolean) : IShare {

    /**
     * Created once per instance; the third argument turns on the SDK's signature check.
     */
    private val mWXApi: IWXAPI = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID_PLACEHOLDER", true)

    private var shareType: Int = 0
    init {
        mWXApi.registerApp("WECHAT_APP_ID_PLACEHOLDER")
        // False selects the timeline scene and true a chat session; the scene stays fixed for this
        // object's whole life.
        shareType = if (!isSession) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
    }

    override fun shareText(text: String) {
        val textObj = WXTextObject()
        textObj.text = text
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        // The same text is both the payload and the description shown for it.
        msg.description = text

        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text")
        req.message = msg
        req.scene = shareType

        mWXApi.sendReq(req)
    }

    override fun shareWebPage(url: String, title: String, content: String, path: String) {
        // The bitmap is fetched on an io thread and the share is sent on the main thread; a
        // download error is reported as a failed share.
        Single.create<Bitmap> { subscriber -> subscriber.onSuccess(ImageLoader.downloadingImageBitmap(context, path)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t -> shareWebPage(url, title, content, t) }, {
                    // Any error in the download goes here, including an exception thrown by
                    // ImageLoader inside create, which RxJava routes to onError.
                    ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_SENT_FAILED, "分享失败")
                })
    }

    override fun shareWebPage(url: String, title: String, content: String, bm: Bitmap) {
        val obj = WXWebpageObject()
        obj.webpageUrl = url
        val msg = WXMediaMessage()
        msg.mediaObject = obj
        msg.title = title
        msg.description = content
        // When PNG encoding throws, setThumbImage returns null and the message carries no
        // thumbnail bytes.
        msg.thumbData = setThumbImage(bm)

        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("webpage")
        req.message = msg
        req.scene = shareType
        mWXApi.sendReq(req)
    }

    /**
     * Encodes the bitmap as PNG into an in-memory array; on any exception it logs and returns
     * null, and the stream is closed in finally either way.
     */
    private fun setThumbImage(bitmap: Bitmap): ByteArray? {
        var output: ByteArrayOutputStream? = null
        try {
            output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, output)
            return output.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return null
    }

    override fun shareImage(imagePath: String) {
        Single.create<Bitmap> { t -> t.onSuccess(ImageLoader.downloadingImageBitmap(context, imagePath)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    val obj = WXImageObject()
                    // The image object points at the given path, while the downloaded bitmap only
                    // becomes the thumbnail.
                    obj.setImagePath(imagePath)
                    val msg = WXMediaMessage()
                    msg.mediaObject = obj
                    msg.setThumbImage(t)
                    val req = SendMessageToWX.Req()
                    req.transaction = buildTransaction("img")
                    req.message = msg
                    req.scene = shareType

                    mWXApi.sendReq(req)
                }, {})
    }

    private fun buildTransaction(type: String?): String {
        // The type is followed by the current milliseconds, e.g. "img" at 1234 ms gives "img1234";
        // a null type gives the digits alone, and two calls of one type in the same millisecond
        // get equal ids.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }


    /**
     * True only when the package manager finds the package; any exception, such as name-not-found,
     * leaves false.
     */
    private fun isWebchatAvaliable(): Boolean {
        var flag = false
        try {
            context.packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES)
            flag = true
        } catch (e: Exception) {
        }

        return flag
    }


}

/*
 * QQ implementation of IShare. Plain text goes out through an explicit send intent aimed at the QQ
 * app. Web pages and images go through the Tencent SDK's shareToQQ with a parameter Bundle. Every
 * outcome, whether from the intent attempt, the SDK listener or an unsupported call, is broadcast
 * through ShareSubject. Callers therefore register an IShareObserver instead of waiting for a
 * return value.
 */
package com.velrito.thirdparty.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import com.velrito.share.R
import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class MyQQShare(private val activity: Activity) :IShare {

    /**
     * Created once per instance with the given activity, which is also passed to every shareToQQ
     * call.
     */
    private var mTencent: Tencent = Tencent.createInstance("YOUR_QQ_APP_ID",activity)

    /**
     * Read once at construction and sent as the app name in every QQ share.
     */
    private val appName = activity.resources.getString(R.string.app_name)

    override fun shareText(text: String) {
        val it = Intent()
        it.action = Intent.ACTION_SEND
        it.putExtra(Intent.EXTRA_TEXT,text)
        it.type= "text/plain"
        it.setPackage("com.tencent.mobileqq")
        it.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
        // OK is broadcast as soon as QQ's activity starts, not when the message is actually sent.
        // If QQ is missing or the component cannot start, the exception path broadcasts
        // SENT_FAILED with a fixed message.
        try {
            activity.startActivity(it)
            ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_OK,null)
        } catch (e: Exception) {
            e.printStackTrace()
            ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_SENT_FAILED,"未安装QQ，或QQ版本过低！")
        }
    }

    override fun shareWebPage(url: String, title: String, content: String, bm: Bitmap) {
        // Bitmap sharing is not supported here: the call immediately broadcasts SENT_FAILED and
        // shares nothing, so callers need the path overload.
        ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_SENT_FAILED,"MyQQShare对象不支持直接通过Bitmap分享")
    }

    override fun shareWebPage(url: String, title: String, content: String, path: String) {
        val params = Bundle().apply {
            putString(QQShare.SHARE_TO_QQ_APP_NAME ,appName)
            putString(QQShare.SHARE_TO_QQ_TITLE,title)
            putString(QQShare.SHARE_TO_QQ_TARGET_URL,url)
            putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL,path)
            putString(QQShare.SHARE_TO_QQ_SUMMARY,content)
            putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
            putInt("cflag", 2)//分享时自动打开分享到QZone的对话框(1:分享时自动打开分享到QZone的对话框),分享时隐藏分享到QZone按钮(2:分享时隐藏分享到QZone按钮)
        }
        mTencent.shareToQQ(activity,params,iuiListener)
    }

    override fun shareImage(imagePath: String) {
        val params = Bundle().apply {
            putString(QQShare.SHARE_TO_QQ_APP_NAME ,appName)
            // The same path is put under both the image URL key and the local URL key.
            putString(QQShare.SHARE_TO_QQ_IMAGE_URL,imagePath)
            putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL,imagePath)
            putInt("req_type", QQShare.SHARE_TO_QQ_TYPE_IMAGE)
            putInt("cflag", 2)
        }
        mTencent.shareToQQ(activity,params,iuiListener)
    }

    /**
     * Used by both SDK share calls. It maps complete, cancel and error to OK, USER_CANCEL and
     * SENT_FAILED, and passes UiError's message only on error.
     */
    private val iuiListener = object :IUiListener{
        override fun onComplete(response: Any?) {
            ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_OK,null)
        }

        override fun onCancel() {
            ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_USER_CANCEL,null)
        }

        override fun onError(error: UiError) {
            ShareSubject.getInstance().notifyDataSetChanged(ShareSubject.SHARE_CODE_SENT_FAILED,error.errorMessage)
        }
    }
}

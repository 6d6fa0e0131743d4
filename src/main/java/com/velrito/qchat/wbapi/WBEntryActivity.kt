/*
 * Hands text, image and web-page shares to the Weibo SDK from a transient activity and reports the
 * result through ShareSubject. Callers use the companion launch functions, which pack the share
 * type and its data into intent extras. In onCreate the SDK and share handler are set up, and then
 * initData reads the extras, or saved state after recreation, and dispatches to one of the IShare
 * methods by type. The SDK returns the result as a new intent. onNewIntent passes it to the
 * WbShareCallback methods and then finishes the activity.
 */
package com.velrito.qchat.wbapi

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Patterns
import android.webkit.URLUtil

import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.api.MultiImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import com.sina.weibo.sdk.utils.Utility
import com.velrito.share.R
import com.velrito.thirdparty.share.IShare
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.thirdparty.share.ShareSubject

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class WBEntryActivity : AppCompatActivity(), IShare, WbShareCallback {

    companion object {
        const val KEY_TEXT = "text"
        const val KEY_URL = "url"
        const val KEY_TITLE = "title"
        const val KEY_CONTENT = "content"
        const val KEY_BITMAP = "bitmap"
        const val KEY_IMAGE_PATH = "path"
        const val KEY_IMAGE = "image"
        const val KEY_TYPE = "type"
        const val TYPE_TEXT = 1
        const val TYPE_IAMGE = 2
        const val TYPE_WEB = 3

        /**
         * Starts a text share, which initData sends to shareText using the KEY_TEXT extra.
         */
        fun launchText(context: Context, text: String) {
            val intent = Intent(context, WBEntryActivity::class.java)
            intent.putExtra(KEY_TYPE, TYPE_TEXT)
            intent.putExtra(KEY_TEXT, text)
            context.startActivity(intent)
        }

        /**
         * The url may be a web URL or a local file path, and shareImage tells the two apart.
         */
        fun launchImage(context: Context, url: String) {
            val intent = Intent(context, WBEntryActivity::class.java)
            intent.putExtra(KEY_TYPE, TYPE_IAMGE)
            intent.putExtra(KEY_IMAGE, url)
            context.startActivity(intent)
        }

        /**
         * The title goes in both KEY_TITLE and KEY_TEXT because initData passes text, not title,
         * as the page title. The bitmap is sent as PNG bytes, since the activity rebuilds it with
         * BitmapFactory. PNG is lossless, so the quality of 100 has no effect.
         */
        fun launchWeb(context: Context, url: String, title: String, content: String, bm: Bitmap) {
            val intent = Intent(context, WBEntryActivity::class.java)
            intent.putExtra(KEY_TYPE, TYPE_WEB)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_TEXT, title)
            val baos = ByteArrayOutputStream()
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
            intent.putExtra(KEY_BITMAP, baos.toByteArray())
            context.startActivity(intent)
        }

        /**
         * Sends only the image path. initData passes it to the path overload of shareWebPage,
         * which fetches the bitmap on a background thread.
         */
        fun launchWeb(context: Context, url: String, title: String, content: String, path: String) {
            val intent = Intent(context, WBEntryActivity::class.java)
            intent.putExtra(KEY_TYPE, TYPE_WEB)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_TEXT, title)
            intent.putExtra(KEY_IMAGE_PATH, path)
            context.startActivity(intent)
        }
    }


    private val SINA_APP_KEY = "YOUR_SINA_APP_KEY"
    private val REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback"
    private val SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"

    /**
     * lateinit is allowed because onCreate assigns it before initData can reach any share method
     * that uses it.
     */
    private lateinit var mShareHandler: WbShareHandler
    /**
     * SSO 授权认证实例
     */
    private var mSsoHandler: SsoHandler? = null
    private var mAuthListener: WbAuthListener? = null

    /**
     * These fields are filled from the intent or the saved bundle and are written back by
     * onSaveInstanceState. The bitmap is stored as its byte array because the decoded Bitmap
     * itself is never saved.
     */
    private var text: String? = null
    private var url: String? = null
    private var title: String? = null
    private var content: String? = null
    private var path: String? = null
    private var image: String? = null
    private var bitmap: Bitmap? = null
    private var bitmapByteArray: ByteArray? = null
    /**
     * TYPE_TEXT is also the fallback type when the intent or bundle has no KEY_TYPE.
     */
    private var type = TYPE_TEXT

    /**
     * The SDK must be installed before the handlers are created, and registerApp must run before
     * initData triggers shareMessage.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WbSdk.install(this, AuthInfo(this, SINA_APP_KEY, REDIRECT_URL, SCOPE))
        mSsoHandler = SsoHandler(this)

        mShareHandler = WbShareHandler(this)
        mShareHandler.registerApp()


        initData(savedInstanceState)
    }

    /**
     * A non-null bundle means the activity was recreated, so the saved fields take priority over
     * the original intent. Either way, the type is dispatched again, so a recreated activity
     * starts its share anew.
     */
    fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            text = savedInstanceState.getString(KEY_TEXT)
            url = savedInstanceState.getString(KEY_URL)
            title = savedInstanceState.getString(KEY_TITLE)
            content = savedInstanceState.getString(KEY_CONTENT)
            path = savedInstanceState.getString(KEY_IMAGE_PATH)
            image = savedInstanceState.getString(KEY_IMAGE)
            bitmapByteArray = savedInstanceState.getByteArray(KEY_BITMAP)
            type = savedInstanceState.getInt(KEY_TYPE, type)
        } else {
            text = intent.getStringExtra(KEY_TEXT)
            url = intent.getStringExtra(KEY_URL)
            title = intent.getStringExtra(KEY_TITLE)
            content = intent.getStringExtra(KEY_CONTENT)
            path = intent.getStringExtra(KEY_IMAGE_PATH)
            image = intent.getStringExtra(KEY_IMAGE)
            bitmapByteArray = intent.getByteArrayExtra(KEY_BITMAP)
            type = intent.getIntExtra(KEY_TYPE, type)
        }
        // The bitmap is decoded only when bytes exist, so a web share started with a path leaves
        // bitmap null and uses the path overload.
        if (null != bitmapByteArray) {
            bitmap = BitmapFactory.decodeByteArray(bitmapByteArray, 0, bitmapByteArray!!.size)
        }

        // Each branch expects the extras that its launch function sets. For example, TYPE_TEXT
        // without KEY_TEXT fails at the !! check, and an unknown type does nothing.
        when (type) {
            TYPE_TEXT -> {
                shareText(text!!)
            }
            TYPE_IAMGE -> {
                shareImage(image!!)
            }
            TYPE_WEB -> {
                if (null != bitmap) {
                    shareWebPage(url!!, text!!, content!!, bitmap!!)
                } else {
                    shareWebPage(url!!, text!!, content!!, path!!)
                }
            }
        }
    }

    /**
     * Keeps the same keys that initData reads, so a recreated activity restores every field,
     * including the raw bitmap bytes.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_TEXT, text)
        outState?.putString(KEY_URL, url)
        outState?.putString(KEY_TITLE, title)
        outState?.putString(KEY_CONTENT, content)
        outState?.putString(KEY_IMAGE_PATH, path)
        outState?.putString(KEY_IMAGE, image)
        outState?.putByteArray(KEY_BITMAP, bitmapByteArray)
        outState?.putInt(KEY_TYPE, type)
        super.onSaveInstanceState(outState)
    }

    /**
     * The boolean passed to shareMessage is false here and in every other shareMessage call.
     */
    override fun shareText(text: String) {
        val textObj = TextObject()
        textObj.text = text

        val weiboMessage = WeiboMultiMessage().apply {
            this.textObject = textObj
        }
        mShareHandler.shareMessage(weiboMessage, false)
    }

    /**
     * The message holds both a TextObject with the title and a WebpageObject whose thumbnail comes
     * from setThumbImage.
     */
    override fun shareWebPage(url: String, title: String, content: String, bm: Bitmap) {
        val textObj = TextObject()
        textObj.text = title

        // 创建多媒体（网页）消息对象
        val webObj = WebpageObject().apply {
            // A fresh GUID gives each shared page object its own identifier.
            this.identify = Utility.generateGUID()
            this.title = title
            this.description = content
            this.thumbData = setThumbImage(bm)
            this.actionUrl = url
            this.defaultText = getString(R.string.app_name)
        }

        val weiboMessage = WeiboMultiMessage().apply {
            this.textObject = textObj
            this.mediaObject = webObj
        }

        mShareHandler.shareMessage(weiboMessage, false)
    }

    override fun shareWebPage(url: String, title: String, content: String, path: String) {
        // The download runs on the io scheduler, and its result is sent to the main thread before
        // the Bitmap overload is called. Errors report a failed share and close the activity.
        Single.create<Bitmap> { it.onSuccess(ImageLoader.downloadingImageBitmap(this, path)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.shareWebPage(url, title, content, it) }, {
                    onWbShareFail()
                    finish()
                })
    }

    override fun shareImage(imagePath: String) {
        val imgObj = MultiImageObject()
        // The string counts as remote if either check accepts it. For example, an http URL becomes
        // Uri.parse(url), while "/sdcard/a.png" fails both checks and becomes a file Uri.
        imgObj.imageList = if (Patterns.WEB_URL.matcher(imagePath).matches() ||
                URLUtil.isValidUrl(imagePath)) {
            arrayListOf(Uri.parse(imagePath))
        } else {
            arrayListOf(Uri.fromFile(File(imagePath)))
        }
    }

    /**
     * Returns null if compression throws, and the stream is closed in every case. The quality of
     * 85 is ignored because PNG is lossless.
     */
    private fun setThumbImage(bitmap: Bitmap): ByteArray? {
        val baos = ByteArrayOutputStream()
        return try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, baos)
            baos.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                baos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The SDK delivers the share result as a new intent. doResultIntent calls one of the callbacks
     * below on this activity, and the activity then finishes.
     */
    override fun onNewIntent(intent: Intent?) {
        mShareHandler.doResultIntent(intent, this)
        finish()
    }

    /**
     * The fail, cancel and success callbacks send codes 3, 1 and 0 with matching messages to the
     * shared ShareSubject instance.
     */
    override fun onWbShareFail() {
        ShareSubject.getInstance().notifyDataSetChanged(3, "分享失败")
    }

    override fun onWbShareCancel() {
        ShareSubject.getInstance().notifyDataSetChanged(1, "分享取消")
    }

    override fun onWbShareSuccess() {
        ShareSubject.getInstance().notifyDataSetChanged(0, "分享成功")
    }
}

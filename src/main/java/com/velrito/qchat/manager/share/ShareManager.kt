/*
 * Builds share content for an app invite, a voiceimg, a circle moment or a user's card, and sends
 * it to a social platform or to the in-app chat forward screen. The three public overloads with a
 * completion callback first ask the server for a share URL through createShareUrl. They pass the
 * item id, the signed-in account's phone and a ShareUrl type code. Their callback reports the
 * result to the caller, then builds a title from the sender's friend display name and hands the
 * URL to the private URL sharer. shareApp skips the network and sends a fixed text. The pending
 * request is kept in disposable so the owner can cancel it by calling disposable().
 */
package com.velrito.qchat.manager.share

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.support.v4.content.ContextCompat
import com.velrito.qchat.R
import com.velrito.qchat.chat.ChatForwardActivity
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.createShareUrl
import com.velrito.qchat.share.ShareFactory
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import io.reactivex.disposables.Disposable

/**
 * The activity serves as the context for ShareFactory and the launcher icon, and as the starting
 * point for the chat forward screen.
 */
class ShareManager(val activity: Activity) {
    companion object {
        const val SHARE_APP_TITLE = "Hi，诚邀您成为我的好友哦"
    }

    /**
     * Holds only the latest request, because each public overload with a completion callback
     * replaces it.
     */
    var disposable: Disposable? = null

    fun shareApp(to: SharePlatform) {
        share(SHARE_APP_TITLE, to)
    }

    fun share(voiceimg: VoiceimgModel, to: SharePlatform, completion: (Boolean, String?) -> Unit) {
        val phone = accountManager.currentAccount?.phone ?: ""
        disposable = ApiHelper.INSTANCE.createShareUrl(voiceimg.id, phone, ShareUrl.VOICEIMG) { result, url, message ->
            completion(result == ApiResult.SUCCESSFUL, message)
            // The completion callback runs before this check, so the caller sees the result even
            // when no URL comes back and nothing is shared.
            url?.let {
                val name = friendManager.getFriend(voiceimg.sender).displayName
                val title = "我分享了一段“$name”的看见，一定要来看看！"
                share(it, title, "share.example", to)
            }
        }
    }

    fun share(moment: CircleMomentModel, to: SharePlatform, completion: (Boolean, String?) -> Unit) {
        val phone = accountManager.currentAccount?.phone ?: ""
        disposable = ApiHelper.INSTANCE.createShareUrl(moment.id, phone, ShareUrl.MOMENT) { result, url, message ->
            completion(result == ApiResult.SUCCESSFUL, message)
            url?.let {
                val name = friendManager.getFriend(moment.sender).displayName
                // The first non-empty media list wins, in the order videos, images, audios. For
                // example, a moment with both images and audios gets the image label, and one with
                // none gets the generic label.
                val type = when {
                    !moment.videos.isNullOrEmpty() -> "短视频"
                    !moment.images.isNullOrEmpty() -> "图片"
                    !moment.audios.isNullOrEmpty() -> "短录音"
                    else -> "发表"
                }
                val title = "我分享了一段“$name”的$type，一定要来看看！"
                share(it, title, "share.example", to)
            }
        }
    }

    fun share(user: String, to: SharePlatform, completion: (Boolean, String?) -> Unit) {
        val phone = accountManager.currentAccount?.phone ?: ""
        // The same user string is both the id sent to the server and the key used to look up the
        // friend's display name.
        disposable = ApiHelper.INSTANCE.createShareUrl(user, phone, ShareUrl.CARD) { result, url, message ->
            completion(result == ApiResult.SUCCESSFUL, message)
            url?.let {
                val name = friendManager.getFriend(user).displayName
                val title = "我分享了“$name”的名片"
                share(it,title, "share.example", to)
            }
        }
    }

    /**
     * Each social platform gets a new ShareFactory with its own fixed integer code, plus the
     * launcher icon bitmap as thumbnail. CHAT forwards only the URL as a text message and drops
     * the title and description.
     */
    private fun share(url: String, title: String, description: String, to: SharePlatform) {
        when (to) {
            SharePlatform.WECHAT -> ShareFactory(activity, 1).shareWebPage(url,
                    title, description, (ContextCompat.getDrawable(activity, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
            SharePlatform.TIMELINE -> ShareFactory(activity, 2).shareWebPage(url,
                    title, description, (ContextCompat.getDrawable(activity, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
            SharePlatform.QQ -> ShareFactory(activity, 0).shareWebPage(url,
                    title, description, (ContextCompat.getDrawable(activity, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
            SharePlatform.WEIBO -> ShareFactory(activity, 3).shareWebPage(url,
                    title, description, (ContextCompat.getDrawable(activity, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
            SharePlatform.CHAT -> ChatForwardActivity.jumpActivityForSendTextMessage(activity, url)
            else -> {}
        }
    }

    /**
     * This is the text-only path used by shareApp, with the same platform codes as the URL path.
     */
    private fun share(text: String, to: SharePlatform) {
        when (to) {
            SharePlatform.WECHAT -> ShareFactory(activity, 1).shareText(text)
            SharePlatform.TIMELINE -> ShareFactory(activity, 2).shareText(text)
            SharePlatform.QQ -> ShareFactory(activity, 0).shareText(text)
            SharePlatform.WEIBO -> ShareFactory(activity, 3).shareText(text)
            else -> {}
        }
    }

    /**
     * The field is cleared only when the request was still active, so an already disposed request
     * stays referenced.
     */
    fun disposable() {
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
    }
}

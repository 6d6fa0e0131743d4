/*
 * Edits the profile of accounts held by AccountManager. updateMyInfo checks the name, uploads an
 * optional avatar, sends the name and avatar to the server and, on success, calls updateAccount.
 * updateAccount and updateAlipayAccount change the in-memory account, write it to db by phone,
 * copy it into the friend cache and post event_current_account_info_changed. updateSearchMe
 * changes its flag in memory and db only after the server accepts it.
 */
package com.velrito.qchat.manager.account

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.account.AlipayAccountModel
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.updateFriendInfo
import com.velrito.qchat.network.http.updateSearchMe

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.io.File

fun AccountManager.updateMyInfo(id: String, name: String, avatarFile: File?, completion: (Boolean, String?) -> Unit) {
  // Length is checked before trimming, so a 21-character name is rejected even if some of those
  // characters are spaces, while a blank name such as "   " passes here and fails the next check.
  if (name.length > 20) { completion(false, "用户名称不能超过20个字符"); return }
  if (name.trim().isEmpty()) { completion(false, "用户名称不能为空"); return }
  doAsync {
    var avatar: String? = null
    var avatarUploadSuccess: Boolean = true
    avatarFile?.let {
      // The flag below is read as soon as uploadMedia returns, so only a callback made before then
      // can set avatar or mark the upload as failed.
      MediaUploader.INSTANCE.uploadMedia(it, null) { media, errorMsg ->
        avatar = media?.downloadUrl
        if (avatar.isNullOrEmpty())  avatarUploadSuccess = false
      }
    }
    // With no avatarFile the flag stays true and avatar stays null, so only the name is sent and
    // updateAccount keeps the old avatar.
    if (avatarUploadSuccess) {
      val disposable = ApiHelper.INSTANCE.updateFriendInfo(id, name, avatar) { result, errorMsg ->
        if (result == ApiResult.SUCCESSFUL) {
          updateAccount(id, name, avatar)
          refreshCenter.sendRefreshForUser(id, RefreshAction.UPDATE)
        }
        completion(result == ApiResult.SUCCESSFUL, errorMsg)
        // Posted whether or not the server call succeeded.
        EventBus.getDefault().post(Event("event_current_account_info_changed"))
      }
      compositeDisposable.add(disposable)
    } else {
      uiThread { completion(false, "头像上传失败") }
    }
  }
}

fun AccountManager.updateAccount(id: String, name: String, avatar: String?) {
  getAccount(id)?.apply {
    this.name = name
    avatar?.let { this.avatar = it }
    db.updateAccount(phone, this.name, this.avatar)
    FriendModel(this).also { currentFriendManager?.updateFriendsInfo(listOf(it)) }
    EventBus.getDefault().post(Event("event_current_account_info_changed"))
  }
}

fun AccountManager.updateSearchMe(searchMe: Boolean, completion: (Boolean, String?) -> Unit) {
  if (currentAccount == null) {
    completion(false, null)
    return
  }
  val disposable = ApiHelper.INSTANCE.updateSearchMe(searchMe, currentAccount!!.phone) { result, errorMsg ->
    val success = result == ApiResult.SUCCESSFUL
    if (success) {
      // Memory and db change only after the server accepts the setting, so a failed call leaves
      // the old value in both.
      currentAccount!!.searchMe = searchMe
      db.updateAccount(currentAccount!!.phone, searchMe)
    }
    completion(success, errorMsg)
  }
  compositeDisposable.add(disposable)
}

fun AccountManager.updateAlipayAccount(id: String, alipay: AlipayAccountModel?) {
  getAccount(id)?.apply {
    this.alipay = alipay
    // A null alipay writes null, clearing the saved account; otherwise the model is stored as
    // JSON.
    db.updateAccount(phone, alipay?.let { GsonParser.toJson(it) })
    FriendModel(this).also { currentFriendManager?.updateFriendsInfo(listOf(it)) }
    EventBus.getDefault().post(Event("event_current_account_info_changed"))
  }
}

/*
 * Initialises the app once, in its main process only: it stores the singleton, registers two
 * activity lifecycle trackers, subscribes to EventBus and starts background setup. After that,
 * EventBus events arrive on the main thread and become dialogs or activity launches on whatever
 * activity `lifecycle` reports as in front. The same front activity hosts the offline alert and
 * the invite dialogs. `INSTANCE` must be set before `execute` runs, because the async block reads
 * it.
 */
package com.velrito.qchat

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.velrito.push.QchatPushAgent
import com.velrito.qchat.account.dialog.InputApplicationLockPasswordDialog
import com.velrito.qchat.account.dialog.InputPinPasswordDialog
import com.velrito.qchat.account.dialog.InviteNormalDialog
import com.velrito.qchat.chat.RTCChatActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.util.BlurActivityHelper
import com.velrito.qchat.common.util.FileUtil
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.manager.account.PrivacyStatus
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.unreadCenter
import com.velrito.qchat.register.RegisterActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast

class QChatApplication : Application() {


  var playWelcome = true


  val lifecycle = LifecycleCallbacks()

  private val lockerLifecycle = QChatLifecycleCallbacks()


  companion object {
    const val EVENT_APPLICATION_ACTIVE = "event_application_active"
    const val EVENT_APPLICATION_PASSIVE = "event_application_passive"
    // Assigned only in onCreate of the main process, so reading it in any other process of the app
    // throws UninitializedPropertyAccessException.
    lateinit var INSTANCE: QChatApplication
      private set
  }


  override fun onCreate() {
    // If the process name cannot be found, getProcessName returns null and this comparison fails,
    // so every step below is skipped, including super.onCreate.
    if (TextUtils.equals(this.packageName, getProcessName(android.os.Process.myPid()))) {
      super.onCreate()
      INSTANCE = this
      registerActivityLifecycleCallbacks(lifecycle)
      registerActivityLifecycleCallbacks(lockerLifecycle)

      EventBus.getDefault().register(this)
      // Runs after INSTANCE is assigned, because the background block passes INSTANCE to the push
      // agent.
      execute(this)
      closeAndroidPDialog()
    }
  }


  /**
   * Delivered on the main thread, so the dialogs and activity starts below run on the UI thread
   * even when the event is posted from a worker.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEventBus(event: Event) {

    when (event.action) {
      "event_current_account_did_changed" -> {
        // A MASK privacy status takes priority, so the PIN dialog is shown and the application
        // lock dialog is not; if there is no front BaseActivity, neither dialog appears.
        if (privacyManager.privacyStatus == PrivacyStatus.MASK) {
          (lifecycle.frontActivity as? BaseActivity)?.let {
            InputPinPasswordDialog.newInstance(0).onlyShow(it, "inputPinPassword")
          }
        } else if (privacyManager.isOpenUserLock()) {
          (lifecycle.frontActivity as? BaseActivity)?.let {
            InputApplicationLockPasswordDialog.newInstance(0).show(it.supportFragmentManager, "inputLockPassword")
          }
        }
      }

      "event_current_account_logout" -> {
        val intent = Intent(this, RegisterActivity::class.java)
        // NEW_TASK is needed to start an activity from the Application context, and CLEAR_TASK
        // removes the existing task so Back cannot return into the logged-out account.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(RegisterActivity.KEY_IS_SHOW_BACK_BTN, false)
        startActivity(intent)
      }

      "event_rtc_incoming" -> {
        // The front activity is passed to BlurActivityHelper before the call screen is started on
        // top of it.
        lifecycle.frontActivity?.let { BlurActivityHelper.blurPreviousActivity(it) }
        val intent = Intent(this, RTCChatActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
      }

      "event_friend_invite_incoming", "event_circle_invite_incoming" -> {
        // If obj1 is not a List the safe cast gives null and nothing is shown; otherwise one
        // dialog is opened per invite.
        @Suppress("UNCHECKED_CAST")
        (event.obj1 as? List<InviteRecordModel>)?.forEach { invite ->
          showInviteNotice(invite)
        }
      }
    }
  }


  private fun execute(context: Context) {
    // Runs push agent setup and FileUtil initialisation off the main thread, so application start
    // is not blocked by them.
    doAsync {
      QchatPushAgent.INSTANCE.opsInApplication(INSTANCE)
      FileUtil.init(context)
    }
  }


  /**
   * Shows a non-cancelable alert on the front activity; nothing happens if no activity is in
   * front.
   */
  fun showOfflineNotice() {
    lifecycle.frontActivity?.apply {
      alert("您的账号已在其他设备登录", "下线通知") {
        positiveButton("确定") {}
      }.run {
        isCancelable = false
        show()

      }
    }
  }

  private fun showInviteNotice(invite: InviteRecordModel) {
    (lifecycle.frontActivity as? BaseActivity)?.let { activity ->
      val dialog = InviteNormalDialog()
      // The friend shown in the dialog is filled in by this callback whenever it runs, while
      // content and the OK action are set directly below.
      FriendLoader().load(invite.originator) {
        dialog.setfriend(it)
      }
      dialog.contentText = invite.content
      dialog.okEvent = {
        activity.showProgress()
        if (invite.kind == 1) {
          circleManager.replyInvite(invite, true, { success, message ->
            activity.dismissProgress()
            if (success) {
              // On success the unread invite count for this kind drops by one, e.g. from 3 to 2.
              unreadCenter.setInvite(invite.kind, unreadCenter.getInvite(invite.kind) - 1)
              activity.toast("添加圈子成功")
            } else
              activity.toast(message ?: "接收邀请失败")
          })
        } else {
          friendManager.replyInvite(invite, true, { success, message ->
            activity.dismissProgress()
            if (success) {
              unreadCenter.setInvite(invite.kind, unreadCenter.getInvite(invite.kind) - 1)
              activity.toast("添加好友成功")
            } else
              activity.toast(message ?: "接收邀请失败")
          })
        }
      }
      dialog.show(activity.supportFragmentManager, "")
    }
  }


  /**
   * Scans the running processes for a matching pid; returns null if ActivityManager is unavailable
   * or no entry matches.
   */
  private fun getProcessName(pid: Int): String? {
    val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    am?.runningAppProcesses?.forEach {
      if (it.pid == pid) {
        return it.processName
      }
    }
    return null
  }


  @SuppressLint("PrivateApi")
  private fun closeAndroidPDialog() {
    try {
      val clazz = Class.forName("android.content.pm.PackageParser\$Package")
      val declaredConstructor = clazz.getDeclaredConstructor(String::class.java)
      declaredConstructor.isAccessible = true
    } catch (e: Exception) {
    }

    try {
      val clazz = Class.forName("android.app.ActivityThread")
      val currentActivityThread = clazz.getDeclaredMethod("currentActivityThread")
      currentActivityThread.isAccessible = true
      //获取主线程对象
      val activityThread = currentActivityThread.invoke(null)
      val mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown")
      mHiddenApiWarningShown.isAccessible = true
      mHiddenApiWarningShown.setBoolean(activityThread, true)
    } catch (e: Exception) {
    }
  }


}

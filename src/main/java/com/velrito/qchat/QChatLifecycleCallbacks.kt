/*
 * Keeps a count of started activities and a list of live ones so that a PIN or application lock
 * dialog appears when the app comes back to the foreground or first reaches MainActivity.
 * onActivityStarted reads activityCount before incrementing it, and onActivityStopped decrements
 * it. The current dialog is kept so it can be removed before a new one is shown.
 */
package com.velrito.qchat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.velrito.qchat.account.dialog.InputApplicationLockPasswordDialog
import com.velrito.qchat.account.dialog.InputPinPasswordDialog
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.manager.account.privacyManager

class QChatLifecycleCallbacks : Application.ActivityLifecycleCallbacks {


  /**
   * Started but not yet stopped activities; 0 means none is visible.
   */
  private var activityCount = 0


  /**
   * Activities created and not yet destroyed, in creation order; finishAll walks this list.
   */
  private val stack = arrayListOf<Activity>()


  private var inputPinPassword: BaseDialogFragment? = null


  /**
   * Set on the first MainActivity start and cleared once every tracked activity is destroyed.
   */
  private var isJumpMainActivity = false


  override fun onActivityPaused(activity: Activity?) {
  }

  override fun onActivityStarted(activity: Activity?) {
    var isblur: Boolean?
    var isMainStart = false
    if (!isJumpMainActivity && activity is MainActivity) {
      isJumpMainActivity = true
      isblur = true
      isMainStart = true
    } else {
      // Going back to the app from the home screen starts an activity while the count is 0, so the
      // lock applies. Moving between activities does not, because the previous one is still
      // started, so the count is at least 1.
      isblur = activityCount == 0 && activity !is SplashActivity
    }

    if (isblur) {
      inputPinPassword?.apply {
        // Any dialog still showing is removed first, so a second one is not stacked on top of it.
        if (dialog?.isShowing == true) {
          try {
            (activity as FragmentActivity).supportFragmentManager.beginTransaction().remove(this).commit()
          } catch (e: Exception) {
          }
        }
      }
      // PIN takes priority over the user lock. For example, with delayTime 60000 the lock dialog
      // appears only when more than 10000 has passed since sleepTime, measured in
      // currentTimeMillis units.
      inputPinPassword = if (privacyManager.isOpenPIN()) {
        InputPinPasswordDialog.newInstance(0)
      } else if (privacyManager.isOpenUserLock()) {
        // 首次进入主界面，或离开时间超过 delayTime / 6 时才提示
        if (isMainStart || privacyManager.delayTime / 6 < (System.currentTimeMillis() - privacyManager.sleepTime)) {
          InputApplicationLockPasswordDialog.newInstance(0)
        } else null
      } else {
        null
      }

      inputPinPassword?.apply {
        // Posted: a restarted activity's fragments are still stopped while its start callbacks run.
        activity?.window?.decorView?.post {
          try {
            // If the activity is not a FragmentActivity, the cast throws and the dialog is not
            // shown.
            show((activity as FragmentActivity).supportFragmentManager, "inputPinPassword")
          } catch (e: Exception) {
          }
        }

      }

    }
    activityCount += 1
  }

  override fun onActivityDestroyed(activity: Activity) {
    stack.remove(activity)
    // Once every activity is gone, the next MainActivity start counts as a first start again.
    if (stack.isEmpty()) {
      isJumpMainActivity = false
    }

  }

  override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

  }

  override fun onActivityStopped(activity: Activity?) {
    activityCount -= 1
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    stack.add(activity)
  }

  override fun onActivityResumed(activity: Activity?) {
  }


  fun finishAll() {
    stack.forEach {
      it.finish()
    }
  }


}

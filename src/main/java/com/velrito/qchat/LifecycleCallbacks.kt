/*
 * Tracks whether the app is in the foreground from activity resume and pause calls, and posts an
 * EventBus event each time that state changes. A pause clears frontActivity and schedules a check
 * for 500 ms later. That check posts the passive event only if no activity has resumed since. The
 * delay runs on RxJava's default computation scheduler; the check itself runs on the main thread.
 */
package com.velrito.qchat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.L

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    companion object {
        private const val TAG = "LifecycleCallbacks"
    }

    /**
     * Starts false, so the first resume posts the active event.
     */
    internal var foreground : Boolean = false
    private var disposable : Disposable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    internal var frontActivity : Activity? = null

    private fun onForeground() {
        L.e(TAG, "To Foreground")
        foreground = true
        EventBus.getDefault().post(Event("event_application_active"))
    }

    private fun onBackground() {
        L.e(TAG, "To Background")
        foreground = false
        EventBus.getDefault().post(Event("event_application_passive"))
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {

    }

    override fun onActivityResumed(activity: Activity?) {
        // For example, if A pauses at 0 ms and B resumes at 200 ms, disposing here cancels the
        // check due at 500 ms, so no passive event is posted.
        disposable?.dispose()
        frontActivity = activity
        if (!foreground) {
            onForeground()
        }
    }

    override fun onActivityPaused(activity: Activity?) {
        frontActivity = null
        // Go to background only if no activity resumes within 500 ms
        disposable = Observable.just(0)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    mainHandler.post {
                        if (null == frontActivity) {
                            onBackground()
                        }
                    }
                }
    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

}

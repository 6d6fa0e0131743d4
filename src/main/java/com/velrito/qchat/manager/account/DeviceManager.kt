/*
 * Supplies a per-phone device id and asks the server whether this device is still accepted.
 * authDevice blocks its caller on a latch until the ApiHelper callback runs. It posts
 * EVENT_CURRENT_DEVICE_INVALID through EventBus when the answer is false, and schedules retries
 * when no answer came. Every subscription goes into compositeDisposable, which deinit disposes.
 */
package com.velrito.qchat.manager.account

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.authDevice
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DeviceManager(private val id: String) {
    companion object {
        const val EVENT_CURRENT_DEVICE_INVALID = "event_current_device_invalid"

        /**
         * Only when the stored value is empty is a random UUID created, then assigned through the
         * same delegate before it is returned.
         */
        fun deviceId(phone: String): String {
            var deviceId by Preference(phone, "deviceId", "")
            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString()
            }
            return deviceId
        }
    }

    val deviceId by lazy { deviceId(id) }

    var compositeDisposable = CompositeDisposable()

    fun deinit() {
        compositeDisposable.dispose()
    }

    /**
     * SUCCESSFUL with true gives true, with false gives false plus the event, and with null data
     * gives false. Any other ApiResult leaves result null.
     */
    fun authDevice(): Boolean {
        val countDownLatch = CountDownLatch(1)
        var result: Boolean? = null
        compositeDisposable.add(
            ApiHelper.INSTANCE.authDevice(deviceId) { r, data ->
                if (r == ApiResult.SUCCESSFUL) {
                    if (data != null) {
                        result = data
                        if (!data) {
                            EventBus.getDefault()
                                .post(Event(EVENT_CURRENT_DEVICE_INVALID))
                        }
                    } else {
                        result = false
                    }
                }
                countDownLatch.countDown()
            })
        countDownLatch.await()
        // With no result, false is returned, and the check is retried one
        // second later.
        return result ?: run {
            // The retry's own return value is ignored, so retries repeat each second until a
            // SUCCESSFUL answer arrives or deinit disposes them.
            compositeDisposable.add(
                Observable.just(0).delay(1, TimeUnit.SECONDS).subscribe {
                    authDevice()
                })
            false
        }
    }
}

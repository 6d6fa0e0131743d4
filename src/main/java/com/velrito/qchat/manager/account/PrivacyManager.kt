/*
 * Keeps one account's lock and PIN settings and derives a privacy status from them, posting each
 * status change on the default EventBus. Each setting pairs a Preference-backed private field with
 * a public observable. The observable reads that field once when it is created and writes each new
 * value back to it. Setting a PIN clears the user lock, and setting a user lock clears the PIN.
 * The instance registers for events when it is created, so deinit must be called to unregister it.
 */
package com.velrito.qchat.manager.account

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.friend.FriendModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.properties.Delegates

class PrivacyManager(private val id: String) {

    companion object {
        /**
         * 隐私模式改变Action
         */
        const val EVENT_PRIVACY_MODE_CHANGED = "event_privacy_mode_changed"
    }

    /**
     * Posts only when the status really changes, so assigning the same status again sends no
     * event.
     */
    var privacyStatus: PrivacyStatus by Delegates.observable(PrivacyStatus.NONE) { _, old, new ->
        if (old == new) return@observable
        (EventBus.getDefault()).post(Event(EVENT_PRIVACY_MODE_CHANGED, new))
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(e: Event) {
        when(e.action) {
            "event_application_passive" -> {
                if (!privacyManager.isUseLockScreen) {
                    sleepTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * 判断一个聊天是否处于隐私模式
     */
    fun isPrivacy(friend: FriendModel): Boolean {
        // True only when the status is MASK and the friend has privacy set to 1.
        return privacyStatus == PrivacyStatus.MASK && friend.privacy == 1
    }

    private var _userLock: String by Preference(id, "userLock", "")
    var userLock: String by Delegates.observable(_userLock) { _, _, new ->
        _userLock = new
    }

    private var _delayTime: Long by Preference(id, "delayTime", 0L)
    var delayTime: Long by Delegates.observable(_delayTime) { _, _, new ->
        _delayTime = new
    }

    /**
     * Stored under the fixed name privacy rather than id, unlike the other settings in this class.
     */
    private var _sleepTime: Long by Preference("privacy", "sleepTime", 0L)
    var sleepTime: Long by Delegates.observable(_sleepTime) { _, _, new ->
        _sleepTime = new
    }

    private var _pinCode: String by Preference(id, "pinCode", "")
    var pinCode: String by Delegates.observable(_pinCode) { _, _, new ->
        _pinCode = new
    }

    private var _isUseLockScreen: Boolean by Preference(id, "isUseLockScreen", false)
    var isUseLockScreen by Delegates.observable(_isUseLockScreen) { _, _, new ->
        _isUseLockScreen = new
    }

    private var _inputPasswordErrorWaitTime: Long by Preference(id, "inputPasswordErrorWaitTime", 0L)
    var inputPasswordErrorWaitTime by Delegates.observable(_inputPasswordErrorWaitTime) { _, _, new ->
        _inputPasswordErrorWaitTime = new
    }

    init {
        // Runs after the delegated properties above are initialized, so pinCode already holds its
        // stored value. A stored PIN moves the status from NONE to MASK, which posts an event
        // before this instance registers.
        privacyStatus = if (pinCode.isNotEmpty()) PrivacyStatus.MASK else PrivacyStatus.NONE
        EventBus.getDefault().register(this)
    }

    fun isOpenUserLock(): Boolean {
        return userLock.isNotEmpty()
    }

    fun setupUserLock(lock: String): Boolean {
        if (lock.length == 4) {
            userLock = lock
            pinCode = ""
            privacyStatus = PrivacyStatus.NONE
            return true
        }
        return false
    }

    fun setupUserLockDelay(delay: Long) {
        delayTime = delay
    }

    fun closeUserLock() {
        userLock = ""
        delayTime = 0L
    }

    fun isOpenPIN(): Boolean {
        return pinCode.isNotEmpty()
    }

    fun setupPIN(code: String): Boolean {
        if (code.length == 4) {
            pinCode = code
            userLock = ""
            // A new PIN sets the status to PRIVACY, while reloading a stored PIN in init gives
            // MASK.
            privacyStatus = PrivacyStatus.PRIVACY
            return true
        }
        return false
    }

    fun closePIN(code: String): Boolean {
        // A wrong code leaves both the PIN and the status unchanged.
        if (code == pinCode) {
            privacyStatus = PrivacyStatus.NONE
            pinCode = ""
            return true
        }
        return false
    }

    fun verify(pinCode: String, force: Boolean = false): Boolean {
        if (pinCode.isEmpty()) return false
        val result = pinCode == this.pinCode
        // With force set, the code is only checked and the status stays as it is.
        if (force) {
            return result
        }
        // With a stored PIN of 1234, verify("1234") sets PRIVACY and verify("0000") sets MASK.
        privacyStatus = if (result) {
            PrivacyStatus.PRIVACY
        } else {
            PrivacyStatus.MASK
        }
        return result
    }

}

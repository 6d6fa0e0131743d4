/*
 * Keeps the single signed-in account for the app. At startup it restores the last phone from
 * preferences. On login, registration or switching it tears down the per-account managers and
 * builds a fresh set keyed by the new phone. Login and registration go through ApiHelper, whose
 * callbacks feed the server payload into sync; sync updates the in-memory account list and
 * database, then calls setCurrent to create the managers and open the socket. Logout, a
 * device-invalid event or a switch calls releaseCurrentAccount, which deinitializes every manager
 * and cleans the socket, while EventBus listeners receive WILL_CHANGE before the swap, DID_CHANGED
 * once server data is synced, and LOGOUT after release.
 */
package com.velrito.qchat.manager.account

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.account.RelatedAccountModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.L
import com.velrito.qchat.database.CommonDatabase
import com.velrito.qchat.database.Database
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.manager.chat.MessageManager
import com.velrito.qchat.manager.chat.SearchEveryManager
import com.velrito.qchat.manager.chat.SessionManager
import com.velrito.qchat.manager.circle.CircleManager
import com.velrito.qchat.manager.collection.CollectionManager
import com.velrito.qchat.manager.friend.FriendManager
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.manager.other.PushBlocker
import com.velrito.qchat.manager.other.PushCenter
import com.velrito.qchat.manager.other.RefreshCenter
import com.velrito.qchat.manager.other.UnreadCenter
import com.velrito.qchat.manager.pay.PayManager
import com.velrito.qchat.manager.rtc.RTCManager
import com.velrito.qchat.manager.voiceimg.VoiceimgManager
import com.velrito.qchat.manager.wallet.WalletManager
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.UrlProvider
import com.velrito.qchat.network.http.login as loginAccount
import com.velrito.qchat.network.http.logout as logoutAccount
import com.velrito.qchat.network.http.register as registerAccount
import com.velrito.qchat.network.http.response.LoginResultModel
import com.velrito.qchat.network.websocket.WSResponseHandler
import com.velrito.qchat.network.websocket.core.WSRequestProvider

import io.reactivex.disposables.CompositeDisposable

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Only one instance exists, reached through INSTANCE; the private constructor blocks others, and
 * construction registers on EventBus, so deinit must be called to unregister it.
 */
@Suppress("PropertyName", "PublicApiImplicitType")
class AccountManager private constructor() {

    companion object {
        const val EVENT_CURRENT_ACCOUNT_WILL_CHANGE = "event_current_account_will_change"
        const val EVENT_CURRENT_ACCOUNT_DID_CHANGED = "event_current_account_did_changed"
        const val EVENT_CURRENT_ACCOUNT_INFO_CHANGED = "event_current_account_info_changed"
        const val EVENT_CURRENT_ACCOUNT_LOGOUT = "event_current_account_logout"

        private const val TAG = "AccountManager"

        /**
         * INSTANCE reads the nested Singleton object's value, so the constructor and its init
         * block run the first time the companion is loaded.
         */
        val INSTANCE: AccountManager = Singleton.value
    }

    private object Singleton {
        val value = AccountManager()
    }

    /**
     * Shared store holding the account list; per-account data goes to the store opened by
     * Database.initAccountStore in setCurrent.
     */
    internal val db: CommonDatabase = Database.INSTANCE.common

    /** 上一次登录过的账号 */
    var currentPhone by Preference("QChat_General_Prefs", "current_login_phone", "")
        /**
         * Backed by a preference, so the value survives restarts; only this class writes it, and
         * the empty string means no account is set.
         */
        private set
    /** 当前登录账号 */
    var currentAccount: AccountModel? = null
    /** 长连接socket */
    internal val socket: WSRequestProvider<WSResponseHandler> = WSRequestProvider(WSResponseHandler())
    /** Disposable容器 */
    internal val compositeDisposable = CompositeDisposable()
    /** 账号管理器们 */
    internal var currentUrlProvider: UrlProvider? = null
    /**
     * These fields, like currentUrlProvider above, stay null while no account is set; setCurrent
     * builds all of them for one phone and releaseCurrentAccount deinitializes and nulls all of
     * them.
     */
    internal var currentRelatedManager: RelatedAccountManager? = null
    internal var currentSessionManager: SessionManager? = null
    internal var currentMessageManager: MessageManager? = null
    internal var currentRTCManager: RTCManager? = null
    internal var currentFriendManager: FriendManager? = null
    internal var currentVoiceimgManager: VoiceimgManager? = null
    internal var currentCircleManager: CircleManager? = null
    internal var currentPayManager: PayManager? = null
    internal var currentPushBlocker: PushBlocker? = null
    internal var currentUnreadCenter: UnreadCenter? = null
    internal var currentRefreshCenter: RefreshCenter? = null
    internal var currentPrivacyManager: PrivacyManager? = null
    internal var currentCollectionManager: CollectionManager? = null
    internal var currentDevice: DeviceManager? = null
    internal var currentSearchManager: SearchEveryManager? = null
    internal var currentConfigManager: ConfigManager? = null
    internal var currentEmojiManager: EmojiManager? = null
    internal var currentWalletManager: WalletManager? = null

    /** 所有已登录过的账号列表 */
    private val allAccounts = db.getAllAccounts()
    /** 辅助索引 */
    private val allAccountsDic = allAccounts.associateBy({ it.phone }, {it}) as HashMap<String, AccountModel>

    /**已经有账号(包含上次登录但未退出账号)*/
    var hasAccount: Boolean = false
        get() = currentPhone.isNotEmpty()

    /**
     * Property initializers run in declaration order before this block, so allAccounts and
     * allAccountsDic are already filled when getAccount is called. Restoring the account here
     * calls setCurrent but posts no DID_CHANGED event.
     */
    init {
        if (currentPhone.isNotEmpty()) {
            // 上次登录过的账号
            val account = getAccount(currentPhone)
            if (account != null) {
                setCurrent(account)
            }
            else {
                // The saved phone has no stored account, so it is cleared and the app starts
                // signed out; hasAccount then reads false.
                currentPhone = ""
            }
        }
        else {
            currentPhone = ""
        }

        EventBus.getDefault().register(this)
    }

    /**
     * Undoes the constructor's setup: closes the socket, disposes pending API calls held in
     * compositeDisposable, and stops EventBus delivery. After dispose, RxJava disposes anything
     * later added to compositeDisposable at once.
     */
    fun deinit() {
        socket.disconnect()
        compositeDisposable.dispose()
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs the handler on whatever thread posted the event, so connectSocket and
     * logoutInvalidDevice may run off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when(event.action){
            "event_network_changed" -> {
                // 网络状态改变
                connectSocket()
            }
            "event_current_device_invalid" -> {
                // 当前设备已失效
                logoutInvalidDevice()
            }
        }
    }

    // 切换账号
    fun switchAccount(phone: String, completion: (Boolean, String?) -> Unit) {
        privacyManager.isOpenPIN()

        // post = false keeps the LOGOUT event from firing between the two steps; if the server
        // logout fails, the old account stays current and login is not tried.
        logout(post = false) { status, message ->
            if (status) {
                login(phone) { status, errMsg ->
                    when(status) {
                        // Login code 0 means the server accepted the request but syncWhenLogin
                        // rejected the result, reported here as the target account missing.
                        0 -> completion(false, "目标账号不存在")
                        1 -> completion(true, null)
                        else -> completion(false, errMsg)
                    }
                }
            }
            else {
                completion(false, message)
            }
        }
    }

    /***************************** 账号信息维护 *******************************/

    // 同步账号信息到本地(负责更新内存缓存&重启动之后的账号)
    private fun sync(account: AccountModel):Boolean {
        // The record is refused unless phone, name and avatar are all non-empty; on false nothing
        // is changed and no account is set.
        if (account.phone.isEmpty()
            || account.name.isEmpty()
            || account.avatar.isEmpty()) {
            return false
        }
        // 从内存缓存移除
        val alreadyExist = alreadyExist(account.phone)
        // Removing the old entry first keeps one list entry per phone and moves the account to the
        // front: with list [A, B], syncing B gives [B, A], and the map put below replaces B's old
        // object.
        if (alreadyExist != null) {
            allAccounts.remove(alreadyExist)
        }

        // 添加到内存缓存
        allAccounts.add(0, account)
        allAccountsDic.put(account.phone, account)

        // 插入/更新数据库
        account.loginTime = System.currentTimeMillis()
        // loginTime is stamped on each sync, so it records the latest login or registration.
        db.insertOrReplace(account)

        // 设置当前账号
        setCurrent(account)

        return true
    }

    // 设置当前账号相关
    private fun setCurrent(account: AccountModel) {
        // Listeners get WILL_CHANGE while currentPhone and currentAccount still hold the previous
        // values.
        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_WILL_CHANGE))

        currentPhone = account.phone
        currentAccount = account

        addFolder(account)

        // The per-account store is opened before any manager is built for this phone. setCurrent
        // does not release existing managers, so callers run releaseCurrentAccount first, as
        // syncWhenLogin and syncWhenRegister do.
        Database.INSTANCE.initAccountStore(currentPhone)
        currentUrlProvider = UrlProvider(currentPhone)
        currentRelatedManager = RelatedAccountManager(currentPhone)
        currentSessionManager = SessionManager(currentPhone)
        currentMessageManager = MessageManager(currentPhone)
        currentRTCManager = RTCManager(currentPhone)
        currentFriendManager = FriendManager(currentPhone)
        currentVoiceimgManager = VoiceimgManager(currentPhone)
        currentCircleManager = CircleManager(currentPhone)
        currentPayManager = PayManager(currentPhone)
        currentPushBlocker = PushBlocker(currentPhone)
        currentUnreadCenter = UnreadCenter(currentPhone)
        currentRefreshCenter = RefreshCenter(currentPhone)
        currentPrivacyManager = PrivacyManager(currentPhone)
        currentCollectionManager = CollectionManager(currentPhone)
        currentDevice = DeviceManager(currentPhone)
        currentSearchManager = SearchEveryManager(currentPhone)
        currentConfigManager = ConfigManager(currentPhone)
        currentEmojiManager = EmojiManager(currentPhone)
        currentWalletManager = WalletManager(currentPhone)

        // Runs after currentUrlProvider and currentDevice are set, since connectSocket reads both.
        connectSocket()

        L.i(TAG, "当前账号: $currentPhone, 设备id: ${currentDevice?.deviceId}")
        L.i(TAG, "当前主目录: ${currentAccount?.folderPath ?: "error"}")
    }

    // 释放当前账号
    private fun releaseCurrentAccount() {
        // Clearing the preference makes the next launch start signed out.
        currentPhone = ""
        currentAccount = null
        currentUrlProvider?.deinit(); currentUrlProvider = null
        currentRelatedManager?.deinit(); currentRelatedManager = null
        currentSessionManager?.deinit(); currentSessionManager = null
        currentMessageManager?.deinit(); currentMessageManager = null
        currentRTCManager?.deinit(); currentRTCManager = null
        currentFriendManager?.deinit(); currentFriendManager = null
        currentVoiceimgManager?.deinit(); currentVoiceimgManager = null
        currentCircleManager?.deinit(); currentCircleManager = null
        currentPayManager?.deinit(); currentPayManager = null
        currentPushBlocker?.deinit(); currentPushBlocker = null
        currentRefreshCenter?.deinit(); currentRefreshCenter = null
        currentPrivacyManager?.deinit(); currentPrivacyManager = null
        currentCollectionManager?.deinit(); currentCollectionManager = null
        currentDevice?.deinit(); currentDevice = null
        currentSearchManager?.deinit(); currentSearchManager = null
        currentConfigManager?.deinit(); currentConfigManager = null
        currentUnreadCenter?.deinit(); currentUnreadCenter = null
        currentEmojiManager?.deinit(); currentEmojiManager = null
        currentWalletManager?.deinit(); currentWalletManager = null

        // The socket is cleaned here rather than disconnected as in deinit.
        socket.clean()
    }

    // 添加本地目录
    private fun addFolder(account: AccountModel) {
        val file = File(account.folderPath)
        // mkdirs also creates missing parent folders; its result is not checked.
        if (!file.exists()) file.mkdirs()
    }

    // 辅助方法, 查找该账号是否已经存在于本地
    private fun alreadyExist(phone: String) : AccountModel? {
        return allAccountsDic[phone]
    }

    // 根据手机号查找本地存在账号
    fun getAccount(id: String): AccountModel? {
        // Lookup is by phone; returns null for a phone never loaded from the database or synced
        // since.
        return allAccountsDic[id]
    }

    /***************************** 账号提供方法 *******************************/

    // 连接长连接socket
    private fun connectSocket() {
        // 网络好像不可用就不登陆了
        if (NetworkWatcher.INSTANCE.networkStatus) {
            // With no account currentUrlProvider is null and nothing connects. The socket URI
            // arrives in a callback, and the device check then runs on a background thread via
            // doAsync.
            currentUrlProvider?.getSocketUri { uri ->
                doAsync {
                    // A connection is made only when authDevice returns true; a null currentDevice
                    // or false skips it silently.
                    if (currentDevice?.authDevice() == true) {
                        val path = "$uri?id=${currentPhone}&deviceId=${currentDevice?.deviceId}&os=ANDROID"
                        socket.connect(path, currentPhone)
                    }
                }
            }
        }
    }


    /***************************** 账号登入登出 *******************************/

    // 当前设备不是最新登录的设备
    private fun logoutInvalidDevice() {
        // Unlike logout, no server call is made: the account is dropped locally, LOGOUT is posted
        // and the offline notice is shown.
        releaseCurrentAccount()
        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
        QChatApplication.INSTANCE.showOfflineNotice()
    }

    /**
     * 登出
     */
    fun logout(post: Boolean = true, completion: (Boolean, String?) -> Unit) {
        // Without a current account the server is not contacted and completion gets false.
        if (currentAccount == null) {
            completion(false, "未登录")
            return
        }

        val deviceId = DeviceManager.deviceId(currentAccount!!.phone)
        compositeDisposable.add(
                ApiHelper.INSTANCE.logoutAccount(deviceId) { success, message ->
                    if (success) {
                        // Local state is released only on server success; on failure the account
                        // stays current and completion gets the server message.
                        releaseCurrentAccount()
                        if (post) {
                            EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_LOGOUT))
                        }
                    }
                    completion(success, message)
                }
        )
    }

    /**
     * 登入
     */
    fun login(phone: String, completion: (Int, String?) -> Unit) {
        // Completion codes: 1 when the server accepted and the account synced, 0 when the server
        // accepted but syncWhenLogin returned false (no result, no account, or empty phone, name
        // or avatar), -1 on server failure with its message.
        val deviceId = DeviceManager.deviceId(phone)
        compositeDisposable.add(
                ApiHelper.INSTANCE.loginAccount(phone, deviceId) { info, success, message ->
                    if (success) {
                        if (syncWhenLogin(info)) {
                            completion(1, null)
                        }
                        else {
                            completion(0, null)
                        }
                    }
                    else {
                        completion(-1, message)
                    }
                }
        )
    }

    /**
     * 注册帐号
     */
    fun register(phone: String, name: String, avatarFile: File, completion: (Boolean, String?) -> Unit) {
        // The name must be 1 to 20 characters; both checks run before any upload, so a
        // 21-character name fails without network use.
        if (name.length > 20) {
            completion(false, "用户名称不能超过20个字符")
            return
        }
        if (name.isEmpty()) {
            completion(false, "用户名不能为空")
            return
        }

        doAsync {
            // 去上传头像
            var newAvatarUrl: String? = null
            // newAvatarUrl is read as soon as uploadMedia returns, so only a URL set by the
            // callback before then is used; otherwise registration stops with the upload failure
            // message.
            MediaUploader.INSTANCE.uploadMedia(avatarFile, null) { file, error ->
                newAvatarUrl = file?.downloadUrl
            }
            if (newAvatarUrl.isNullOrEmpty()) {
                // The upload failure is reported on the UI thread, since this block runs on a
                // background thread.
                uiThread {
                    completion(false, "头像上传失败")
                }
                return@doAsync
            }

            // The related account comes from the manager of the account still current at this
            // point, and its master is sent with the registration.
            val model = relatedManager.relatedAccount
            val deviceId = DeviceManager.deviceId(phone)
            compositeDisposable.add(
                    ApiHelper.INSTANCE.registerAccount(phone, name, newAvatarUrl!!, deviceId, model?.master) { result, _ ->
                        if (result == ApiResult.SUCCESSFUL) {
                            val account = AccountModel(phone, name, newAvatarUrl!!)
                            // syncWhenRegister releases the current account and makes the new one
                            // current before completion reports success.
                            syncWhenRegister(account, model)
                            completion(true, null)
                        }
                        else {
                            completion(false, "注册失败")
                        }
                    }
            )
        }
    }

    /***************************** 返回认证数据之后负责同步 *******************************/

    // 登录成功之后同步
    private fun syncWhenLogin(loginResult: LoginResultModel?):Boolean {
        // Returning false makes login report code 0.
        if (loginResult == null) {
            return false
        }

        val account = loginResult.account
        if (account != null) {
            // The old account is released before sync even if sync then rejects the record, in
            // which case no account is current afterward.
            releaseCurrentAccount()
            val success = sync(account)
            if (success) {
                // 根据服务器返回数据更新
                friendManager.sync(loginResult.friends)
                // These calls go to the managers setCurrent just built for the new phone, filling
                // them from the login payload; DID_CHANGED is posted only after all of them.
                circleManager.sync(loginResult.circles)
                relatedManager.sync(loginResult.relatedAccount)
                collectionManager.sync(loginResult.backup?.collections)
                pushBlocker.sync(loginResult.backup?.blackList)
                configManager.sync(loginResult.counter)
                friendManager.sync(loginResult.detail?.personalInfo)
                walletManager.sync(loginResult.wallet)
                PushCenter.INSTANCE.preparePush(account.phone)
                EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_DID_CHANGED))
            }
            return success
        }
        return false
    }


    // 注册成功之后同步
    fun syncWhenRegister(account: AccountModel, relatedAccount: RelatedAccountModel?) {
        // Like syncWhenLogin, except the result of sync is ignored and each manager is reset with
        // empty data, apart from the related account passed in.
        releaseCurrentAccount()
        sync(account)

        // The casts pick between two overloads of friendManager.sync, since a bare null argument
        // would be ambiguous.
        friendManager.sync(null as List<Nothing>?)
        circleManager.sync(null)
        relatedManager.sync(relatedAccount)
        collectionManager.sync(null)
        pushBlocker.sync(null)
        configManager.sync(null)
        friendManager.sync(null as FriendDetailModel?)
        walletManager.sync(null)
        PushCenter.INSTANCE.preparePush(account.phone)

        EventBus.getDefault().post(Event(EVENT_CURRENT_ACCOUNT_DID_CHANGED))
    }
}

/*
 * Exposes the signed-in account's managers as top-level properties, so callers reach them without
 * going through AccountManager.INSTANCE. Each getter reads the matching current field on every
 * access, so after the account changes, the next read returns the new account's manager. When no
 * account is active, each read builds a new placeholder named "error", so any state put on one is
 * gone by the next read. Only accountManager and socketProvider are stored; the rest are computed
 * per access.
 */
@file:JvmName("AccountManagerKt")

package com.velrito.qchat.manager.account

import com.velrito.qchat.manager.chat.MessageManager
import com.velrito.qchat.manager.chat.SearchEveryManager
import com.velrito.qchat.manager.chat.SessionManager
import com.velrito.qchat.manager.circle.CircleManager
import com.velrito.qchat.manager.collection.CollectionManager
import com.velrito.qchat.manager.friend.FriendManager
import com.velrito.qchat.manager.other.PushBlocker
import com.velrito.qchat.manager.other.RefreshCenter
import com.velrito.qchat.manager.other.UnreadCenter
import com.velrito.qchat.manager.pay.PayManager
import com.velrito.qchat.manager.rtc.RTCManager
import com.velrito.qchat.manager.voiceimg.VoiceimgManager
import com.velrito.qchat.manager.wallet.WalletManager
import com.velrito.qchat.network.http.UrlProvider
import com.velrito.qchat.network.websocket.WSResponseHandler
import com.velrito.qchat.network.websocket.core.WSRequestProvider

/**
 * Holds the singleton itself rather than a per-account field, so it stays the same across logins.
 */
val accountManager: AccountManager = AccountManager.INSTANCE

// Each getter returns the current account's manager, or an "error" placeholder; the setters ignore the value.
// A placeholder that registers with EventBus in its init is deinit at once: no account owns it, so it must
// neither receive events nor run work on the logged-out account's store, which the next login closes.
var relatedManager: RelatedAccountManager
  get() = AccountManager.INSTANCE.currentRelatedManager ?: RelatedAccountManager("error")
  set(value) {}
var urlProvider: UrlProvider
  get() = AccountManager.INSTANCE.currentUrlProvider ?: UrlProvider("error")
  set(value) {}
/**
 * Example: with no account, two reads of friendManager return two different instances, each
 * already deinit.
 */
var friendManager: FriendManager
  get() = AccountManager.INSTANCE.currentFriendManager ?: FriendManager("error").apply { deinit() }
  set(value) {}
var messageManager: MessageManager
  get() = AccountManager.INSTANCE.currentMessageManager ?: MessageManager("error").apply { deinit() }
  set(value) {}
var sessionManager: SessionManager
  get() = AccountManager.INSTANCE.currentSessionManager ?: SessionManager("error")
  set(value) {}
var rtcManager: RTCManager
  get() = AccountManager.INSTANCE.currentRTCManager ?: RTCManager("error").apply { deinit() }
  set(value) {}
var voiceimgManager: VoiceimgManager
  get() = AccountManager.INSTANCE.currentVoiceimgManager ?: VoiceimgManager("error")
  set(value) {}
var circleManager: CircleManager
  get() = AccountManager.INSTANCE.currentCircleManager ?: CircleManager("error").apply { deinit() }
  set(value) {}
var collectionManager: CollectionManager
  get() = AccountManager.INSTANCE.currentCollectionManager ?: CollectionManager("error")
  set(value) {}
var payManager: PayManager
  get() = AccountManager.INSTANCE.currentPayManager ?: PayManager("error")
  set(value) {}
var pushBlocker: PushBlocker
  get() = AccountManager.INSTANCE.currentPushBlocker ?: PushBlocker("error")
  set(value) {}
var unreadCenter: UnreadCenter
  get() = AccountManager.INSTANCE.currentUnreadCenter ?: UnreadCenter("error").apply { deinit() }
  set(value) {}
var refreshCenter: RefreshCenter
  get() = AccountManager.INSTANCE.currentRefreshCenter ?: RefreshCenter("error").apply { deinit() }
  set(value) {}
/**
 * Backed by currentDevice rather than a current...Manager field, but falls back the same way.
 */
var deviceManager: DeviceManager
  get() = AccountManager.INSTANCE.currentDevice ?: DeviceManager("error")
  set(value) {}
var privacyManager: PrivacyManager
  get() = AccountManager.INSTANCE.currentPrivacyManager ?: PrivacyManager("error").apply { deinit() }
  set(value) {}
var searchManager: SearchEveryManager
  get() = AccountManager.INSTANCE.currentSearchManager ?: SearchEveryManager("error")
  set(value) {}
var configManager: ConfigManager
  get() = AccountManager.INSTANCE.currentConfigManager ?: ConfigManager("error")
  set(value) {}
var emojiManager: EmojiManager
  get() = AccountManager.INSTANCE.currentEmojiManager ?: EmojiManager("error")
  set(value) {}
var walletManager: WalletManager
  get() = AccountManager.INSTANCE.currentWalletManager ?: WalletManager("error")
  set(value) {}
/**
 * Unlike the getters above, this reads AccountManager.INSTANCE.socket once, when this file's
 * properties are initialized, and keeps that object; a later change to socket is not seen through
 * this property.
 */
val socketProvider: WSRequestProvider<WSResponseHandler> = AccountManager.INSTANCE.socket

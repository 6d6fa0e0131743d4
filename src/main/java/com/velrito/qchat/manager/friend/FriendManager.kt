/*
 * Keeps an in-memory cache of one account's contacts, backed by the account database, and keeps it
 * in step with the HTTP API and the event bus. Construction loads the stored rows into three
 * lookups: every known user by id, friends as an ordered list, and friends by id. If a preference
 * flag shows that an earlier fetch did not finish, construction refetches. Successful server calls
 * write results to the cache and the database and then post a list-changed or info-changed event.
 * Every request and retry is held in one CompositeDisposable, so deinit must be called to cancel
 * them and to unregister from the event bus.
 */
package com.velrito.qchat.manager.friend

import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.isMobile
import com.velrito.qchat.database.AccountDatabase
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.deleteAllFriends
import com.velrito.qchat.database.getAllFriends
import com.velrito.qchat.database.getFriendDetail
import com.velrito.qchat.database.getInviteRecords
import com.velrito.qchat.database.insertOrReplace
import com.velrito.qchat.database.update
import com.velrito.qchat.database.updateInviteRecord
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.deleteFriend
import com.velrito.qchat.network.http.getFriendDetail
import com.velrito.qchat.network.http.getFriendsInfo
import com.velrito.qchat.network.http.getAllFriends
import com.velrito.qchat.network.http.getInviteRecords
import com.velrito.qchat.network.http.inviteFriend
import com.velrito.qchat.network.http.replyInvite
import com.velrito.qchat.network.http.updateFriendDetail
import com.velrito.qchat.network.http.updateFriendPrivacy
import com.velrito.qchat.network.http.updateFriendRemark
import com.velrito.qchat.network.http.response.FriendResultModel
import com.velrito.qchat.network.websocket.sendInviteNotice
import com.velrito.qchat.network.websocket.sendInviteResult

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FriendManager(private val id: String) {

    companion object {
        const val EVENT_FRIEND_LIST_CHANGED = "event_friend_list_changed"
        const val EVENT_FRIEND_INFO_CHANGED = "event_friend_info_changed"
        const val EVENT_FRIEND_INVITE_INCOMING = "event_friend_invite_incoming"
        const val EVENT_FRIEND_INVITE_REPLIED_INCOMING = "event_friend_invite_replied_incoming"
    }

    /**
     * Each flag is set to true before its request starts and cleared only on success. If the
     * process stops while a fetch is pending, the next construction sees true and fetches again.
     */
    private var friendsNeedReload: Boolean by Preference("QChat_General_Prefs", "friendsNeedReload", false)
    private var friendsInfoNeedReload: Boolean by Preference("QChat_General_Prefs", "friendsInfoNeedReload", false)
    /**
     * Holds every API subscription and every delayed retry. Disposing it in deinit is the only
     * thing that stops the repeating retries.
     */
    internal val compositeDisposable = CompositeDisposable()
    /**
     * Construction throws if no account database is open, so a manager can be built only after one
     * exists.
     */
    private val db: AccountDatabase = Database.INSTANCE.account ?: throw NullPointerException()

    /**
     * allUsersDic holds every known user, including rows of type 2 and placeholders made by
     * getFriend. allFriends and allFriendsDic hold only types 0 and 1. All three share the same
     * objects, so changing a model through one lookup shows in the others.
     */
    private var allUsersDic: MutableMap<String, FriendModel>
    var allFriends: MutableList<FriendModel>
    private var allFriendsDic: MutableMap<String, FriendModel>

    init {
        val friendsInDb = db.getAllFriends()
        allUsersDic = friendsInDb.map { it.id to it }.toMap().toMutableMap()
        allFriends = friendsInDb.filter { f -> f.type == 0 || f.type == 1 }.toMutableList()
        allFriendsDic = allFriends.map { it.id to it }.toMap().toMutableMap()

        // Info refresh runs first and reads allFriends as loaded from the database. A full reload,
        // if also pending, later replaces the caches through sync.
        if (friendsInfoNeedReload) getFriendsInfo()
        if (friendsNeedReload) getAllFriendsFromService()

        // Registration comes last so events never reach a manager whose maps are not yet built.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        compositeDisposable.dispose()
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING delivers on whatever thread posted the event, so the cache is touched from that
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when(event.action) {
            "INVITE_RESULT" -> {
                val records = event.obj1 as? List<InviteRecordModel>
                // Only the last record's kind decides the branch. A null, non-list or empty
                // payload gives a null record, and nothing happens.
                val record = if (records.isNullOrEmpty()) null else records.last()
                if (record?.kind == 0) {
                    getAllFriendsFromService()
                    EventBus.getDefault().post(Event(EVENT_FRIEND_INVITE_REPLIED_INCOMING, records))
                }
            }
            "INVITE" -> {
                val records = event.obj1 as? List<InviteRecordModel>
                val record = if (records.isNullOrEmpty()) null else records.last()
                if (record?.kind == 0) {
                    // Keeps only invites whose originator resolves to type 2, that is, users not
                    // in the friend lists. For an unknown originator, getFriend adds a placeholder
                    // and starts a profile fetch.
                    val invitesInForeground = records
                        .orEmpty()
                        .filter {
                            val friend = getFriend(it.originator)
                            friend.type == 2
                        }
                        .toMutableList()

                    EventBus.getDefault().post(Event(EVENT_FRIEND_INVITE_INCOMING, invitesInForeground))
                }
            }
        }
    }

    fun getFriend(byId: String): FriendModel {
        // A cached user is returned at once. A missing avatar also triggers a background profile
        // fetch, and that fetch happens on every lookup until an avatar arrives.
        allUsersDic[byId]?.let {
            if (it.avatar.isEmpty()) getUserInfo(listOf(byId))
            return it
        }

        return run {
            val account = accountManager.currentAccount
            // The signed-in account's own phone number maps to a model built from the account and
            // is not fetched. Any other unknown id gets a placeholder that is cached right away
            // and filled in later by updateFriendsInfo.
            if (account?.phone == byId) {
                FriendModel(account).also { friend -> addUsers(friend) }
            } else {
                FriendModel(byId).also { friend ->
                    addUsers(friend)
                    getUserInfo(listOf(byId))
                }
            }
        }
    }

    /**
     * Marks each model as a friend and prepends it to allFriends, then persists the batch. Pass
     * post = false to batch several changes under one event.
     */
    fun add(friends: List<FriendModel>, post: Boolean = true) {
        friends.forEach { addUsers(it, true) }
        db.insertOrReplace(friends)
        if (post) EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
    }

    fun delete(friends: List<FriendModel>, post: Boolean = true) {
        friends.forEach {
            // Deleted friends become type 2 and stay in allUsersDic, so getFriend still resolves
            // them for sessions and invites.
            it.type = 2
            allFriends.removeAll { f -> f.id == it.id }
            allFriendsDic.remove(it.id)
        }
        db.update(friends, 2)

        if (post) EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
    }

    private fun update(friends: List<FriendModel>) {
        db.update(friends)
    }

    fun getFriendDetailFromDB(id: String): FriendDetailModel? {
        return db.getFriendDetail(id)
    }

    /**
     * Only ids already in allUsersDic are updated, and unknown ids are ignored. Each changed user
     * posts its own info event, while all changes are saved in one database batch.
     */
    fun updateFriendsInfo(friendsInfo: List<FriendModel>) {
        val friendsToSave = mutableListOf<FriendModel>()

        friendsInfo.forEach {
            allUsersDic[it.id]?.let { exist ->
                if (!exist.isEqualInfo(it)) {
                    exist.syncInfo(it)
                    friendsToSave.add(exist)

                    EventBus.getDefault().post(Event(EVENT_FRIEND_INFO_CHANGED, exist))
                }
            }
        }
        update(friendsToSave)
    }

    /**
     * Clears stored friends and rebuilds the caches from the database before applying the server
     * list. A null list leaves empty caches and still posts one list-changed event.
     */
    fun sync(friends: List<FriendResultModel>?) {
        db.deleteAllFriends()
        val friendsInDb = db.getAllFriends()
        allUsersDic = friendsInDb.map { it.id to it }.toMap().toMutableMap()
        allFriends = friendsInDb.filter { f -> f.type == 0 || f.type == 1 }.toMutableList()
        allFriendsDic = allFriends.map { it.id to it }.toMap().toMutableMap()

        friends?.let {
            val friendsToInsert = mutableListOf<FriendModel>()
            val idSet = HashMap<String, FriendModel>()

            it.forEach {
                // Entries with an empty friend id are skipped.
                if (it.friend.length > 0) {
                    val friend = FriendModel()
                    friend.id = it.friend
                    friend.type = it.type
                    friend.remark = it.remark
                    friend.note = it.note
                    friend.privacy = it.privacy
                    friend.createdTime = it.createdTime

                    friendsToInsert.add(friend)
                    idSet[friend.id] = friend
                }
            }
            // Adds without posting, so the caller gets exactly one list-changed event at the end
            // of sync.
            add(friendsToInsert, false)

            // Profile details are not in the friend list response, so they are fetched separately
            // for the new friends.
            getFriendsInfo()
        }

        EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
    }

    fun sync(detail: FriendDetailModel?) {
        detail?.let {
            db.update(it)
        }
    }

    internal fun getAllFriendsFromService() {
        friendsNeedReload = true

        // On failure, a new attempt is scheduled 30 seconds later with no limit on attempts. Each
        // attempt adds two disposables to the shared container.
        val disposable = ApiHelper.INSTANCE.getAllFriends(id) { result, data ->
            if (result == ApiResult.SUCCESSFUL) {
                friendsNeedReload = false

                sync(data)
            } else {
                // retry after 30 seconds
                val retry = Observable.just(0)
                    .delay(30, TimeUnit.SECONDS)
                    .subscribe { getAllFriendsFromService() }
                compositeDisposable.add(retry)
            }
        }
        compositeDisposable.add(disposable)
    }

    internal fun getFriendsInfo() {
        // With no friends there is nothing to fetch, and the flag is left unchanged.
        if (allFriends.size == 0) return
        friendsInfoNeedReload = true

        val ids = allFriends.map { it.id }

        // Same retry pattern as getAllFriendsFromService. Each retry rereads allFriends, so it
        // picks up friends added in the meantime.
        val disposable = ApiHelper.INSTANCE.getFriendsInfo(ids) { result, data ->
            if (result == ApiResult.SUCCESSFUL) {
                friendsInfoNeedReload = false
                data?.let {
                    updateFriendsInfo(it)
                }
            } else {
                // retry after 30 seconds
                val retry = Observable.just(0)
                    .delay(30, TimeUnit.SECONDS)
                    .subscribe { getFriendsInfo() }
                compositeDisposable.add(retry)
            }
        }
        compositeDisposable.add(disposable)
    }

    /**
     * A one-off fetch with no retry and no persisted flag. The completion, if given, receives the
     * result on success and failure alike.
     */
    fun getUserInfo(ids: List<String>, completion: ((ApiResult) -> Unit)? = null) {
        val disposable = ApiHelper.INSTANCE.getFriendsInfo(ids) { result, data ->
            if (result == ApiResult.SUCCESSFUL) {
                data?.let { updateFriendsInfo(it) }
            }
            completion?.invoke(result)
        }
        compositeDisposable.add(disposable)
    }

    fun deleteFriend(id: String, completion: (Boolean, String?) -> Unit) {
        // Resolved before the request so that the same object is removed from the caches once the
        // server confirms. The chat session with that user also has its history cleared.
        val friend = getFriend(id)
        val disposable = ApiHelper.INSTANCE.deleteFriend(id) { result, message ->
            val isSuccess = result == ApiResult.SUCCESSFUL
            if (isSuccess) {
                delete(listOf(friend))

                sessionManager.getSession(friend.id)?.let { sessionManager.cleanSessionHistory(it, null) }
            }
            completion(isSuccess, message)
        }
        compositeDisposable.add(disposable)
    }

    fun getFriendDetailFromServer(id: String, completion: (FriendDetailModel?, String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getFriendDetail(id) { result, detail, message ->
            if (result == ApiResult.SUCCESSFUL) {
                // On success with no body, an empty detail for the id is stored. The completion
                // still receives the original, possibly null, detail.
                val data = detail ?: FriendDetailModel(id)
                db.update(data)
            }
            completion(detail, message)
        }
        compositeDisposable.add(disposable)
    }

    fun updateMyDetail(detail: FriendDetailModel, completion: (Boolean, String?) -> Unit) {
        // The local write happens before the request, so the database keeps the new values even if
        // the server rejects them. The account-changed event is posted whatever the result.
        db.update(detail)
        val disposable = ApiHelper.INSTANCE.updateFriendDetail(detail) { result, message ->
            completion(result == ApiResult.SUCCESSFUL, message)
            EventBus.getDefault().post(Event("event_current_account_did_changed"))
        }
        compositeDisposable.add(disposable)
    }

    fun updateFriendRemark(remark: String, note: String, friendId: String, completion: (Boolean, String?) -> Unit) {
        // Checked locally before any request. For example, a 21-character remark fails at once and
        // no call is made.
        if (remark.length > 20) {
            completion(false, "别名不能超过20个字符")
            return
        }
        if (note.length > 200) {
            completion(false, "备注不能超过200个字符")
            return
        }

        val friend = getFriend(friendId)

        val disposable =
            ApiHelper.INSTANCE.updateFriendRemark(remark, note, friendId, id) { result, message ->
                val isSuccess = result == ApiResult.SUCCESSFUL
                // The shared cached model is changed only after the server accepts, so a failure
                // leaves the cache untouched.
                if (isSuccess) {
                    friend.remark = remark
                    friend.note = note
                    update(listOf(friend))

                    EventBus.getDefault().post(Event(EVENT_FRIEND_INFO_CHANGED, friend))
                }
                completion(isSuccess, message)
            }
        compositeDisposable.add(disposable)
    }

    fun updateFriendPrivacy(privacyLevel: Int, friendId: String, completion: (Boolean, String?) -> Unit) {
        val friend = getFriend(friendId)

        val disposable =
            ApiHelper.INSTANCE.updateFriendPrivacy(privacyLevel, friendId, id) { result, message ->
                val isSuccess = result == ApiResult.SUCCESSFUL
                if (isSuccess) {
                    friend.privacy = privacyLevel
                    update(listOf(friend))

                    // A privacy change posts list-changed rather than info-changed, so list
                    // observers rebuild.
                    EventBus.getDefault().post(Event(EVENT_FRIEND_LIST_CHANGED))
                }
                completion(isSuccess, message)
            }
        compositeDisposable.add(disposable)
    }

    fun inviteFriend(friend: FriendModel, content: String, completion: (Boolean, String?) -> Unit) {
        // Checks run in order: phone format, self-invite, then privacy. If privacyManager reports
        // privacy, success is returned without any request.
        if (!friend.id.isMobile()) {
            completion(false, "号码格式错误")
            return
        }
        if (friend.id == id) {
            completion(false, "不能自己邀请自己")
            return
        }

        if (privacyManager.isPrivacy(friend)) {
            completion(true, null)
            return
        }

        val invite = InviteRecordModel(id, friend.id, content)
        val disposable = ApiHelper.INSTANCE.inviteFriend(invite.originator, invite.acceptor, invite.content) { result, data, message ->
            if (result == ApiResult.SUCCESSFUL) {
                // The caller is told of success before the server's id and time are copied and the
                // socket notice is sent. The socket send's outcome is ignored.
                completion(true, null)

                data?.let {
                    invite.id = it.id
                    invite.createdTime = it.createdTime
                }

                socketProvider.sendInviteNotice(invite) { _, _ -> }
            } else {
                completion(false, message)
            }
        }
        compositeDisposable.add(disposable)
    }

    fun replyInvite(record: InviteRecordModel, accept: Boolean = true, completion: (Boolean, String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.replyInvite(record.id, accept) { result, message ->
            val isSuccess = result == ApiResult.SUCCESSFUL
            if (isSuccess) {
                // Accept stores status 2 and reject stores status 1. Only an accepted reply
                // notifies the inviter over the socket and reloads the friend list.
                record.status = if (accept) 2 else 1
                db.updateInviteRecord(record, record.status)
            }
            if (isSuccess && accept) {
                socketProvider.sendInviteResult(record) { _, _ -> }
                getAllFriendsFromService()
            }
            completion(isSuccess, message)
        }
        compositeDisposable.add(disposable)
    }

    fun getInviteRecordsFromDatabase(time: Long, after: Boolean, count: Int): List<InviteRecordModel> {
        // Reads stored records around time, before or after it depending on after, limited to
        // count.
        return db.getInviteRecords(0, time, after, count)
    }

    fun getInviteRecordsFromService(time: Long, after: Boolean, count: Int, completion: (Boolean, List<InviteRecordModel>?) -> Unit) {
        // Fetched records are stored before the completion runs, so a following database read
        // already includes them.
        val disposable = ApiHelper.INSTANCE.getInviteRecords(0, id, time, after, count) { result, data, _ ->
            if (result == ApiResult.SUCCESSFUL) {
                data?.let { db.insertOrReplace(it) }
                completion(true, data)
            } else {
                completion(false, null)
            }
        }
        compositeDisposable.add(disposable)
    }

    /**
     * Always overwrites the id in allUsersDic. Friends are inserted at index 0, so the most
     * recently added appear first in allFriends.
     */
    private fun addUsers(element: FriendModel, isFriend: Boolean = false) {
        allUsersDic[element.id] = element
        if (isFriend) {
            allFriends.add(0, element)
            allFriendsDic[element.id] = element
        }
    }
}

/*
 * Keeps the account's circles in an in-memory list and an id map loaded from the account database,
 * and wraps the server calls for circles, invites, moments and comments. After a successful reply,
 * each call writes the result to the database, mirrors it into the cached models and announces it
 * on the default EventBus, using the event names in the companion object. Most methods take a
 * completion callback, start an ApiHelper request and add its disposable to compositeDisposable,
 * so deinit both cancels pending requests and stops event delivery. The list and the map hold the
 * same model instances and must stay in step: add, delete and sync change both, while update only
 * refreshes entries that are already cached. Media is uploaded through MediaUploader before any
 * request that needs its URL, and invite events arriving on the bus are filtered and re-posted
 * under circle-specific names.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentCommentModel
import com.velrito.qchat.circle.includeMe
import com.velrito.qchat.circle.syncInfo
import com.velrito.qchat.common.Event
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.delete
import com.velrito.qchat.database.getAllCircles
import com.velrito.qchat.database.getInviteRecords
import com.velrito.qchat.database.getMoment
import com.velrito.qchat.database.getMoments
import com.velrito.qchat.database.getMomentsForCircle
import com.velrito.qchat.database.getMomentsForUser
import com.velrito.qchat.database.getNewestMoment
import com.velrito.qchat.database.getTopMoment
import com.velrito.qchat.database.insertOrReplace
import com.velrito.qchat.database.update
import com.velrito.qchat.database.updateCirclesCount
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.manager.account.ConfigScenesType
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.refreshCenter
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.createCircle
import com.velrito.qchat.network.http.deleteComment
import com.velrito.qchat.network.http.deleteMembers
import com.velrito.qchat.network.http.deleteMoment
import com.velrito.qchat.network.http.getCircle
import com.velrito.qchat.network.http.getInviteRecords
import com.velrito.qchat.network.http.getMoment
import com.velrito.qchat.network.http.getMomentsForCircle
import com.velrito.qchat.network.http.getMomentsForUser
import com.velrito.qchat.network.http.getNewestMoments
import com.velrito.qchat.network.http.getTopMoments
import com.velrito.qchat.network.http.inviteCircle
import com.velrito.qchat.network.http.replyInvite
import com.velrito.qchat.network.http.sendComment
import com.velrito.qchat.network.http.sendMoment
import com.velrito.qchat.network.http.setMomentLike
import com.velrito.qchat.network.http.setMomentTop
import com.velrito.qchat.network.http.updateCircle
import com.velrito.qchat.network.http.updateManagers
import com.velrito.qchat.network.http.response.CircleStatusResultModel
import com.velrito.qchat.network.http.response.CreateResultModel
import com.velrito.qchat.network.websocket.sendInviteNotice
import com.velrito.qchat.voiceimg.model.VIContentModel

import io.reactivex.disposables.CompositeDisposable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * id is used as the acting user's id: it becomes the creator of new circles, the sender of moments
 * and comments, the inviter, the member removed on quit and the user added to or removed from
 * likes.
 */
class CircleManager(internal val id: String) {
    /**
     * The non-null assertion throws NullPointerException if no account database is open when the
     * manager is built.
     */
    internal val db = Database.INSTANCE.account!!
    internal val compositeDisposable = CompositeDisposable()

    /**
     * Loaded once at construction; later insertions go to index 0, so circles added during the
     * session come first.
     */
    private var allCircles: MutableList<CircleModel> = db.getAllCircles()

    /**
     * associateBy returns a LinkedHashMap, which is a HashMap, so the cast succeeds; if two stored
     * circles share an id, the map keeps the later one while the list keeps both.
     */
    private var allCirclesDic: MutableMap<String, CircleModel> = allCircles.associateBy {
        it.id
    } as HashMap<String, CircleModel>

    init {
        // Registering here means onEventBus receives events from construction on, and EventBus
        // holds a reference until deinit unregisters.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        // Disposing the composite cancels every tracked request so its callback no longer runs,
        // and any disposable added afterwards is disposed at once.
        compositeDisposable.dispose()
        EventBus.getDefault().unregister(this)
    }

    // 创建圈子
    fun createCircle(media: MediaModel, name: String, completion: (Boolean, CircleModel?, String?) -> Unit) {
        // The length check runs on the untrimmed name, so surrounding spaces count: a 21-character
        // name fails, while "   " (3 characters) passes here and is then rejected by the blank
        // check.
        if (name.length > 20) {
            completion(false, null, "圈子名称不能超过20个字符")
            return
        }

        if (name.trim().isEmpty()) {
            completion(false, null, "圈子名称不能为空")
            return
        }

        // The upload starts on a background thread; each create request is started from uiThread,
        // so its disposable is registered from the UI thread.
        doAsync {
            MediaUploader.INSTANCE.uploadMedia(media) { success, url, _, _, _ ->
                if (success && url.isNotEmpty()) {
                    // In this branch the upload succeeded, yet a media with fileSize 0 still
                    // leaves the avatar empty.
                    val avatarUrl = if (media.fileSize == 0) "" else url
                    val circle = CircleModel()
                    circle.creator = id
                    circle.name = name
                    circle.avatar = avatarUrl
                    circle.members = arrayListOf()

                    uiThread {
                        // On success the server's id and createdTime are copied into the local
                        // model before add stores it, puts it first in the cache and posts a list
                        // change; the count is increased after completion has run.
                        val disposable = ApiHelper.INSTANCE.createCircle(circle) { successful: ApiResult, created: CreateResultModel?, error1: String? ->
                            if (successful == ApiResult.SUCCESSFUL) {
                                circle.id = created!!.id
                                circle.createdTime = created.createdTime

                                add(listOf(circle))
                                completion(true, circle, error1)
                                configManager.addCount(ConfigScenesType.CIRCLE)
                            } else {
                                completion(false, circle, error1)
                            }
                        }
                        compositeDisposable.add(disposable)
                    }
                } else if (media.fileSize == 0) {
                    uiThread {
                        // fileSize is 0 in this branch, so avatarUrl is always empty here.
                        val avatarUrl = if (media.fileSize == 0) "" else url
                        val circle = CircleModel()
                        circle.creator = id
                        circle.name = name
                        circle.avatar = avatarUrl
                        circle.members = arrayListOf()

                        uiThread {
                            val disposable = ApiHelper.INSTANCE.createCircle(circle) { successful: ApiResult, created: CreateResultModel?, error1: String? ->
                                if (successful == ApiResult.SUCCESSFUL) {
                                    circle.id = created!!.id
                                    circle.createdTime = created.createdTime

                                    add(listOf(circle))
                                    completion(true, circle, error1)
                                    configManager.addCount(ConfigScenesType.CIRCLE)
                                } else {
                                    completion(false, circle, error1)
                                }
                            }
                            compositeDisposable.add(disposable)
                        }
                    }
                } else {
                    // Any other upload outcome ends without a request, and completion is called
                    // directly from the uploader callback rather than through uiThread.
                    completion(false, null, "圈子创建失败")
                }
            }
        }
    }

    // 退出圈子
    fun quitCircle(circle: CircleModel, completion: (Boolean, String?) -> Unit) {
        // Quitting is done by removing only this user's id from the circle's members.
        val disposable = ApiHelper.INSTANCE.deleteMembers(listOf(id), circle.id) { successful: ApiResult, s: String? ->
            val boolean = successful == ApiResult.SUCCESSFUL

            if (boolean) {
                // On success the refresh is sent first; the circle is then removed from the
                // database and the cache, and the chat history is cleared if a session exists
                // under the circle id.
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                delete(listOf(circle))
                sessionManager.getSession(circle.id)?.let {
                    sessionManager.cleanSessionHistory(it, null)
                }
            }

            completion(boolean, s)
        }
        compositeDisposable.add(disposable)
    }

    // 删除圈子成员
    fun deleteMembers(ids: List<String>, circle: CircleModel, completion: (Boolean, String?) -> Unit) {
        // Each removed id is also taken out of managers, so a removed manager does not remain
        // listed, and the changed circle is written back through update.
        val disposable = ApiHelper.INSTANCE.deleteMembers(ids, circle.id) { successful: ApiResult, s: String? ->
            val boolean = successful == ApiResult.SUCCESSFUL

            if (boolean) {
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                ids.forEach {
                    circle.members.remove(it)
                    circle.managers.remove(it)
                }
                update(listOf(circle))
            }

            completion(boolean, s)
        }
        compositeDisposable.add(disposable)
    }

    // 添加管理员
    fun addManagers(ids: List<String>, circle: CircleModel, completion: (Boolean, String?) -> Unit) {
        // The new list is built on a copy, so circle.managers changes only after the server
        // accepts it; ids already present are appended again, not merged.
        val managers: ArrayList<String> = ArrayList(circle.managers)
        managers.addAll(ids)
        val disposable = ApiHelper.INSTANCE.updateManagers(managers, circle.id) { successful: ApiResult, s: String? ->
            val boolean = successful == ApiResult.SUCCESSFUL

            if (boolean) {
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                // Two refreshes go out: one for the circle and one that inserts the added ids
                // under the circle id.
                refreshCenter.sendRefresh(ids, circle.id, RefreshAction.INSERT)
                circle.managers = managers
                // The info-change event is posted here, and update posts another one if this
                // circle is cached.
                EventBus.getDefault().post(Event(EVENT_CIRCLE_INFO_CHANGED, circle))
                update(listOf(circle))
            }

            completion(boolean, s)
        }
        compositeDisposable.add(disposable)
    }

    // 移除管理员
    fun deleteManagers(ids: List<String>, circle: CircleModel, completion: (Boolean, String?) -> Unit) {
        val managers: ArrayList<String> = ArrayList(circle.managers)
        // removeAll drops every occurrence of each given id; ids that are not managers are
        // ignored.
        managers.removeAll(ids)
        val disposable = ApiHelper.INSTANCE.updateManagers(managers, circle.id) { successful: ApiResult, s: String? ->
            val boolean = successful == ApiResult.SUCCESSFUL

            if (boolean) {
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                refreshCenter.sendRefresh(ids, circle.id, RefreshAction.DELETE)
                circle.managers = managers
                EventBus.getDefault().post(Event(EVENT_CIRCLE_INFO_CHANGED, circle))
                update(listOf(circle))
            }

            completion(boolean, s)
        }
        compositeDisposable.add(disposable)
    }

    // 更新圈子信息
    fun updateCircle(name: String?, avatar: MediaModel?, circleId: String, completion: (Boolean, String?) -> Unit) {
        // A null name passes both checks and is sent to the server as null.
        if ((name?.length ?: 0) > 20) {
            completion(false,"圈子名称不能超过20个字符")
            return
        }

        if (name?.trim()?.isEmpty() == true) {
            completion(false, "圈子名称不能为空")
            return
        }

        // With an avatar, the image is uploaded first and its URL is sent; the cached circle then
        // gets the server's copy through a follow-up getCircle request.
        doAsync {
            if (avatar != null) {
                MediaUploader.INSTANCE.uploadMedia(avatar) { success, url, _, _, _ ->
                    if (success && url.isNotEmpty()) {
                        uiThread {
                            val disposable = ApiHelper.INSTANCE.updateCircle(name, url, circleId) { successful: ApiResult, s: String? ->
                                val boolean = successful == ApiResult.SUCCESSFUL

                                if (boolean) {
                                    // The members are told, as UpdateCircleResultCallback does.
                                    getCircle(circleId)?.let { refreshCenter.sendRefresh(it, RefreshAction.UPDATE) }
                                    // completion reports the outcome of this fetch, not of the
                                    // update: if the update succeeds but the fetch fails, the
                                    // caller gets (false, s1).
                                    val disposable1 = ApiHelper.INSTANCE.getCircle(circleId) { successful1: ApiResult, circleModel: CircleModel?, s1: String? ->
                                        val b_ = successful1 == ApiResult.SUCCESSFUL

                                        if (b_) {
                                            circleModel?.let {
                                                update(listOf(it))
                                            }
                                        }

                                        completion(b_, s1)
                                    }
                                    compositeDisposable.add(disposable1)
                                } else{
                                    completion(boolean, s)
                                }
                            }
                            compositeDisposable.add(disposable)
                        }
                    } else {
                        // An upload failure ends the call with no server request.
                        completion(false, "圈子头像修改失败")
                    }
                }
            } else {
                // Without a new avatar, a null URL is sent along with the name.
                val url: String? = null

                uiThread {
                    val disposable = ApiHelper.INSTANCE.updateCircle(name, url, circleId) { successful: ApiResult, s: String? ->
                        val boolean = successful == ApiResult.SUCCESSFUL

                        if (boolean) {
                            // This refresh uses the cached model, which does not yet hold the new
                            // name or avatar; those arrive with the fetch that follows.
                            getCircle(circleId)?.let { refreshCenter.sendRefresh(it, RefreshAction.UPDATE) }
                            val disposable1 = ApiHelper.INSTANCE.getCircle(circleId) { successful1: ApiResult, circleModel: CircleModel?, s1: String? ->
                                val b_ = successful1 == ApiResult.SUCCESSFUL

                                if (b_) {
                                    circleModel?.let {
                                        update(listOf(it))
                                    }
                                }

                                completion(b_, s1)
                            }
                            compositeDisposable.add(disposable1)
                        } else{
                            completion(boolean, s)
                        }
                    }
                    compositeDisposable.add(disposable)
                }
            }
        }
    }

    // 获取圈子信息
    fun updateCircleFromService(circleId: String, completion: ((ApiResult, String?) -> Unit)?) {
        // A fetched circle that still includes this user is merged into the cache; one that no
        // longer does is deleted locally, and messageManager is told the session was left.
        val disposable = ApiHelper.INSTANCE.getCircle(circleId) { successful: ApiResult, circleModel: CircleModel?, s: String? ->
            if (successful == ApiResult.SUCCESSFUL && circleModel != null) {
                if (circleModel.includeMe) {
                    // update only syncs a circle that is already cached, so a circle fetched here
                    // that is not in the list is written to the database but not added to
                    // allCircles.
                    update(listOf(circleModel))
                } else {
                    delete(listOf(circleModel))
                    messageManager.notifyQuitSession(circleModel.id)
                }
            }

            // The raw ApiResult is passed on even when the model is null.
            completion?.invoke(successful, s)
        }
        compositeDisposable.add(disposable)
    }

    // 从缓存获取圈子信息
    fun getCircle(circleId: String) : CircleModel? {
        // Reads only the in-memory map, with no database or network access.
        return allCirclesDic[circleId]
    }

    // 从缓存获取全部圈子
    fun getAllCircles(): List<CircleModel> {
        // Returns the live list itself, so later add, delete and sync calls change what the caller
        // holds.
        return allCircles
    }

    // 从外部同步信息
    fun sync(circles: List<CircleModel>?) {
        // A null list is ignored, but an empty list removes every cached circle, because none of
        // them is found in info.
        if (circles == null) {
            return
        }

        val cache = circles.map {
            it
        }.toMutableList()

        // Index of the incoming circles by id, used to find which cached circles are gone; for
        // duplicate ids the last one wins.
        val info = circles.map {
            it.id to it
        }.toMap().toMutableMap()

        // Circles already cached are merged in place with syncInfo and left out; the rest are new.
        // Example: cache {A, B}, incoming {B, C} gives B synced, C inserted and A deleted.
        val insertion = cache.filterNot {
            val found = allCirclesDic[it.id]

            if (found != null) {
                found.syncInfo(it)
                return@filterNot true
            }
            false
        }.toMutableList()

        val deletion = allCircles.filterNot {
            val find = info[it.id]
            find != null
        }.toMutableList()

        // Insertions and deletions post nothing; update then writes every remaining cached circle
        // to the database and posts an info change for each, and a single list-change event
        // follows.
        add(insertion, false)
        delete(deletion, false)
        update(allCircles)

        EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
    }

    // 插入新数据
    fun add(circles: List<CircleModel>, post: Boolean = true) {
        // Every given circle is written to the database, including ones already cached. New ones
        // are prepended one by one, so adding [A, B] to [X, Y] gives [B, A, X, Y].
        db.insertOrReplace(circles)

        circles.forEach {
            val found = allCirclesDic[it.id]

            if (found != null) {
                found.syncInfo(it)
            } else {
                allCircles.add(0, it)
                allCirclesDic[it.id] = it
            }
        }

        if (post) {
            EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
        }
    }

    // 修改数据
    fun update(circles: List<CircleModel>) {
        // Only circles found in the cache are synced and announced, but db.update receives every
        // circle passed in.
        circles.forEach circle@ { model ->
            val find = allCirclesDic[model.id]

            if (find != null) {
                find.syncInfo(model)
                EventBus.getDefault().post(Event(EVENT_CIRCLE_INFO_CHANGED, find))
            }
        }

        db.update(circles)
    }

    // 删除数据
    fun delete(circles: List<CircleModel>, post: Boolean = true) {
        // Removal matches by id, so the passed models need not be the cached instances.
        db.delete(circles)

        circles.forEach {
            allCirclesDic.remove(it.id)
            // removeAll drops every list entry with this id, including duplicates.
            allCircles.removeAll { circle -> circle.id == it.id }
        }

        if (post) {
            EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
        }
    }

    // 邀请好友加入圈子
    fun inviteJoin(circle: CircleModel, friends: List<String>, content: String, completion: (Boolean, String?) -> Unit) {
        // completion(true) is called before any notice is sent. The server's records are paired
        // with friends by index, so with 3 friends and 2 records the third friend gets no socket
        // notice.
        val disposable = ApiHelper.INSTANCE.inviteCircle(circle.id, id, friends, content) { successful: ApiResult, data: List<CreateResultModel>?, s: String? ->
            if (successful == ApiResult.SUCCESSFUL) {
                completion(true, null)
                if (data != null) {
                    friends.forEachIndexed { index, friend ->
                        if (index < data.size) {
                            val created = data[index]
                            val inviteModel = InviteRecordModel(id, friend, content, circle.id)
                            inviteModel.id = created.id
                            inviteModel.createdTime = created.createdTime
                            // Each notice's outcome is ignored, so a failed notice does not change
                            // what completion already reported.
                            socketProvider.sendInviteNotice(inviteModel) { _, _ -> }
                        }
                    }
                }
            } else {
                completion(false, s)
            }
        }
        compositeDisposable.add(disposable)
    }

    // 回复邀请
    fun replyInvite(record: InviteRecordModel, accept: Boolean = true, completion: (Boolean, String?) -> Unit) {
        // The result goes back to the originator (intent 2), as for friend invites; an accepted
        // invite then fetches the circle to join.
        val disposable = ApiHelper.INSTANCE.replyInvite(record.id, accept, ReplyInviteResultCallback(this, record, accept, completion))
        // Tracked like the other requests, so deinit cancels a pending reply.
        compositeDisposable.add(disposable)
    }

    // 从本地获取群邀请记录
    fun getInviteRecordsFromDatabase(time: Long, after: Boolean, count: Int): List<InviteRecordModel> {
        // The kind value 1 is the same one passed by getInviteRecordsFromService and matched in
        // onEventBus.
        return db.getInviteRecords(1, time, after, count)
    }

    // 从远程获取群邀请记录，并更新本地数据库
    fun getInviteRecordsFromService(time: Long, after: Boolean, count: Int, completion: (Boolean, List<InviteRecordModel>?) -> Unit) {
        // Records are stored only on success; a successful reply with no list still yields
        // completion(true, null).
        val disposable = ApiHelper.INSTANCE.getInviteRecords(1, id, time, after, count) { successful: ApiResult, inviteRecordModels: List<InviteRecordModel>?, s: String? ->
            if (successful == ApiResult.SUCCESSFUL) {
                inviteRecordModels?.let {
                    db.insertOrReplace(it)
                }
                completion(true, inviteRecordModels)
            } else {
                completion(false, null)
            }
        }
        compositeDisposable.add(disposable)
    }

    // 更新圈子最新一条动态
    internal fun setLastMoment(moment: CircleMomentModel?, circle: CircleModel, post: Boolean = true) {
        // Only the in-memory circle changes here; the moment itself is stored by the callers.
        circle.lastMoment = moment

        if (post) {
            EventBus.getDefault().post(Event(EVENT_CIRCLE_LIST_CHANGED))
        }
    }

    // 更新圈子置顶动态
    private fun setTopMoment(moment: CircleMomentModel?, circle: CircleModel, post: Boolean = true) {
        // Unlike setLastMoment, this posts an info change for the one circle instead of a list
        // change.
        circle.topMoment = moment

        if (post) {
            EventBus.getDefault().post(Event(EVENT_CIRCLE_INFO_CHANGED, circle))
        }
    }

    // 获取圈子置顶动态列表，并将结果缓存
    fun getTopMoments(circle: CircleModel, completion: (Boolean, List<CircleMomentModel>?, String?) -> Unit) {
        // This block runs whenever a list came back, whatever the ApiResult; the first moment
        // becomes the top moment of the cached circle named by its circleId, and an empty list
        // leaves topMoment unchanged.
        val disposable = ApiHelper.INSTANCE.getTopMoments(circle.id) { successful: ApiResult, models: List<CircleMomentModel>?, s: String? ->

            models?.let {
                if (it.isNotEmpty()) {
                    val moment = it.first()
                    val find = getCircle(moment.circleId)

                    if (find != null) {
                        setTopMoment(moment, find)
                    }

                    db.insertOrReplace(it)
                }
            }

            completion(successful == ApiResult.SUCCESSFUL, models, s)
        }
        compositeDisposable.add(disposable)
    }

    // 获取最新圈子信息，并缓存
    fun getNewestMoments(circles: List<CircleModel>, completion: (Boolean, List<CircleMomentModel>?, String?) -> Unit) {
        val ids = circles.map {
            it.id
        }

        // Each status is matched to a cached circle by circleId, and statuses for uncached circles
        // are skipped. A matched circle gets its last moment (or null), both counts, a count write
        // to the database and an info-change event, on top of the list change posted by
        // setLastMoment.
        val disposable = ApiHelper.INSTANCE.getNewestMoments(ids) { successful: ApiResult, models: List<CircleStatusResultModel>?, s: String? ->
            val result = mutableListOf<CircleMomentModel>()

            if (models != null) {
                models.forEach {
                    val find = getCircle(it.circleId)

                    if (find != null) {
                        val m = it.moment

                        if (m != null) {
                            result.add(m)
                            setLastMoment(m, find)
                        } else {
                            setLastMoment(null, find)
                        }

                        find.topMomentCount = it.topMomentCount
                        find.allMomentCount = it.momentCount

                        db.updateCirclesCount(listOf(find))
                        EventBus.getDefault().post(Event(EVENT_CIRCLE_INFO_CHANGED, find))
                    }
                }

                db.insertOrReplace(result)
            }
            // result is an empty list, not null, when the server returned no statuses.
            completion(successful == ApiResult.SUCCESSFUL, result, s)
        }

        compositeDisposable.add(disposable)
    }

    // 从本地获取圈子历史动态
    fun getMomentsForCircleFromDatabase(circleId: String, time: Long, after: Boolean, count: Int): List<CircleMomentModel> {
        // time, after and count page through stored moments and are passed straight to the
        // database query.
        return db.getMomentsForCircle(circleId, time, after, count)
    }

    // 从本地获取我的历史动态
    fun getMomentsForUserFromDatabase(userId: String, time: Long, after: Boolean, count: Int): List<CircleMomentModel> {
        return db.getMomentsForUser(userId, time, after, count)
    }

    // 从本地搜索动态
    fun searchMoment(userId: String, text: String, count: Int = 50, index: Int = 0): List<CircleMomentModel>? {
        return db.getMoments(userId, text, count, index)
    }

    // 从远程获取圈子历史动态，并缓存
    fun getMomentsForCircle(circleId: String, time: Long, after: Boolean, count: Int, completion: (Boolean, List<CircleMomentModel>?) -> Unit) {
        // Moments are cached only when the request succeeded and returned a list.
        val disposable = ApiHelper.INSTANCE.getMomentsForCircle(circleId, time, after, count) { successful: ApiResult, circleMomentModels: List<CircleMomentModel>? ->
            val b = successful == ApiResult.SUCCESSFUL
            if (b && circleMomentModels != null) {
                db.insertOrReplace(circleMomentModels)
            }
            completion(b, circleMomentModels)
        }
        compositeDisposable.add(disposable)
    }

    // 从远程获取我的动态，并缓存
    fun getMomentsForUser(userId: String, time: Long, after: Boolean, count: Int, completion: (Boolean, List<CircleMomentModel>?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getMomentsForUser(userId, time, after, count) { successful: ApiResult, circleMomentModels: List<CircleMomentModel>? ->
            val b = successful == ApiResult.SUCCESSFUL

            if (b && circleMomentModels != null) {
                db.insertOrReplace(circleMomentModels)
            }
            completion(b, circleMomentModels)
        }
        compositeDisposable.add(disposable)
    }

    // 从远程获取圈子动态，并缓存
    fun getMoment(momentId: String, completion: (ApiResult, CircleMomentModel?) -> Unit) {
        // The stored copy is replaced and an info change is posted only for a successful reply
        // with a model; completion gets the raw result either way.
        val disposable = ApiHelper.INSTANCE.getMoment(momentId) { successful: ApiResult, model: CircleMomentModel?, _: String? ->
            if (successful == ApiResult.SUCCESSFUL && model != null) {
                db.insertOrReplace(listOf(model))

                EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, model))
            }

            completion(successful, model)
        }
        compositeDisposable.add(disposable)
    }

    // 从本地获取动态
    fun getMoment(momentId: String): CircleMomentModel? {
        // Local counterpart of the network getMoment above, with no request made.
        return db.getMoment(momentId)
    }

    // 发送动态
    fun sendMoment(medias: List<MediaModel>, text: String?, circle: CircleModel, completion: (Boolean, String?) -> Unit) {
        // Text limits apply only when there is no media; null text counts as 0. Example: "hello"
        // (5) fails, 10 characters pass and 401 fail, while any text is accepted alongside media.
        if (medias.isEmpty() && (text?.length ?: 0) < 10) {
            completion(false, "发布内容少于10个字符")
            return
        }

        if (medias.isEmpty() && (text?.length ?: 0) > 400) {
            completion(false, "发布内容超过400个字符")
            return
        }

        val model = CircleMomentModel()
        model.sender = id
        model.circleId = circle.id
        model.text = text ?: ""
        model.contents = arrayListOf()

        if (medias.isEmpty()) {
            // Inside this callback id is the new moment's server id and hides the manager's id.
            // Storing depends on id and createdTime being present, while completion follows the
            // ApiResult.
            val disposable = ApiHelper.INSTANCE.sendMoment(model) { successful: ApiResult, id: String?, createdTime: Long?, error: String? ->
                if (id != null && createdTime != null) {
                    model.id = id
                    model.createdTime = createdTime

                    db.insertOrReplace(listOf(model))
                    getCircle(model.circleId)?.let {
                        // In the text-only path setLastMoment posts a list change; the media path
                        // passes false and posts nothing.
                        setLastMoment(model, it)
                    }

                    configManager.addCount(ConfigScenesType.CIRCLE_MOMENT)
                }
                completion(successful == ApiResult.SUCCESSFUL, error)
            }
            compositeDisposable.add(disposable)
        } else {
            // Each upload callback increments doned, and only the callback that brings it to
            // medias.size goes on to send or fail.
            var doned = 0
            var error = false

            medias.forEach {
                MediaUploader.INSTANCE.uploadMedia(it) { success, url, _, _, _ ->
                    ++doned

                    // Contents are appended in the order the uploads report back.
                    if(success && url.isNotEmpty()) {
                        // The uploaded URL goes in the slot that matches the media type
                        model.contents?.add(VIContentModel().apply {
                            when (it.type) { 3 -> video = url; 4 -> audio = url; else -> image = url }
                        })
                    } else {
                        // 文件上传失败
                        if (!error) error = true
                    }

                    // A single failed upload aborts the send: with 3 media where the second fails,
                    // the third callback reports (false, "动态发布失败") and no request is made.
                    if (doned == medias.size) {
                        if (error) {
                            completion(false, "动态发布失败")
                            return@uploadMedia
                        }

                        val disposable = ApiHelper.INSTANCE.sendMoment(model) { successful: ApiResult, id: String?, createdTime: Long?, error2: String? ->
                            if (id != null && createdTime != null) {
                                model.id = id
                                model.createdTime = createdTime

                                db.insertOrReplace(listOf(model))
                                getCircle(model.circleId)?.let {
                                    setLastMoment(model, it, false)
                                }

                                configManager.addCount(ConfigScenesType.CIRCLE_MOMENT)
                            }
                            completion(successful == ApiResult.SUCCESSFUL, error2)
                        }
                        compositeDisposable.add(disposable)
                    }
                }
            }
        }
    }

    // 置顶动态
    fun setMomentTop(moment: CircleMomentModel, top: Boolean, completion: (Boolean, String?) -> Unit) {
        // The server returns the moment's new topTime; a nonzero value is treated as pinned and
        // zero as unpinned.
        val disposable = ApiHelper.INSTANCE.setMomentTop(moment.id, top) topMoment@ { successful: ApiResult, time: Long?, error: String? ->
            val b = successful == ApiResult.SUCCESSFUL

            if (b && time != null) {
                moment.topTime = time

                db.insertOrReplace(listOf(moment))

                val circleId = moment.circleId

                if (moment.topTime != 0L) {
                    getCircle(circleId)?.let {
                        setTopMoment(moment, it)
                    }
                } else {
                    // When the unpinned moment was the circle's top moment, the next top moment in
                    // the database takes its place, or null if none is left.
                    getCircle(circleId)?.let {
                        if (it.topMoment?.id == moment.id) {
                            val topMoment = db.getTopMoment(it.id)
                            setTopMoment(topMoment, it)
                        }
                    }
                }

                getCircle(circleId)?.let {
                    refreshCenter.sendRefresh(it, RefreshAction.UPDATE)
                    // Fetching the newest state refreshes the circle's last moment and both moment
                    // counts after the pin change.
                    getNewestMoments(listOf(it)) { _, _, _ -> }
                }

                EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, moment))
            }

            completion(b, error)
        }
        compositeDisposable.add(disposable)
    }

    // 点赞动态
    fun setMomentLike(moment: CircleMomentModel, like: Boolean, completion: (Boolean, String?) -> Unit) {
        // A like appends this user's id without checking whether it is already present, while an
        // unlike removes every occurrence.
        val disposable = ApiHelper.INSTANCE.setMomentLike(moment.id, like) likeRequest@ { successful: ApiResult, error: String? ->
            val b = successful == ApiResult.SUCCESSFUL

            if (b) {
                val u = id

                if (like) {
                    moment.likes.add(u)
                } else {
                    moment.likes.removeAll { it == u }
                }
                moment.liked = like

                refreshCenter.sendRefresh(moment, RefreshAction.UPDATE)

                db.insertOrReplace(listOf(moment))
                // The re-fetch overwrites the stored moment with the server copy and posts
                // EVENT_MOMENT_INFO_CHANGED; its result is ignored.
                getMoment(moment.id) { _, _ -> }
            }

            completion(b, error)
        }
        compositeDisposable.add(disposable)
    }

    // 收藏动态
    fun setMomentCollect(moment: CircleMomentModel, collect: Boolean, completion: (Boolean, String?) -> Unit) {
        // The task adds or removes the moment in the collections backup, then sends the collect
        // call and updates the moment's collect list.
        doAsync(task = SetMomentCollectTask(this, collect, moment, completion))
    }

    // 删除动态
    fun deleteMoment(moment: CircleMomentModel, completion: (Boolean, String?) -> Unit) {
        // After the server confirms, the overload below clears the moment locally.
        val disposable = ApiHelper.INSTANCE.deleteMoment(moment.id) deleteRequest@ { successful: ApiResult, s: String? ->
            val b = successful == ApiResult.SUCCESSFUL

            if (b) {
                deleteMoment(moment.id)
                refreshCenter.sendRefresh(moment, RefreshAction.DELETE)
            }

            completion(b, s)
        }
        compositeDisposable.add(disposable)
    }

    // 删除动态
    fun deleteMoment(momentId: String) {
        // Works only from the stored copy: if the moment is not in the database, nothing is
        // deleted and no event is posted.
        val moment = db.getMoment(momentId)

        if (moment != null) {
            db.delete(listOf(moment))
            getCircle(moment.circleId)?.let {
                if (it.lastMoment?.id == moment.id) {
                    // The newest remaining stored moment becomes the circle's last moment, without
                    // a list-change event.
                    setLastMoment(db.getNewestMoment(it.id), it, false)
                }

                if (it.topMoment?.id == moment.id) {
                    setTopMoment(db.getTopMoment(it.id), it, false)
                }
            }

            // The moment count goes down only for moments this user sent.
            if (moment.sender == id) {
                configManager.deleteCount(ConfigScenesType.CIRCLE_MOMENT)
            }

            EventBus.getDefault().post(Event(EVENT_MOMENT_DELETED, moment))
        }
    }

    // 发送评论
    fun sendComment(text: String, moment: CircleMomentModel, completion: (Boolean, String?) -> Unit) {
        // There is no trim here, so a comment of a single space is accepted; 200 characters pass
        // and 201 fail.
        if (text.isEmpty()) {
            completion(false, "评论内容不能为空")
            return
        }

        if (text.length > 200) {
            completion(false, "评论内容超过200个字符")
            return
        }

        val comment = MomentCommentModel()
        comment.sender = id
        comment.momentId = moment.id
        comment.content = text

        val disposable = ApiHelper.INSTANCE.sendComment(comment) sendRequest@ { successful: ApiResult, id: String?, createdTime: Long?, error: String? ->
            if (id != null && createdTime != null) {
                comment.id = id
                comment.createdTime = createdTime

                moment.comments?.add(comment)

                db.insertOrReplace(listOf(moment))
            }

            val b = successful == ApiResult.SUCCESSFUL

            if (b) {
                refreshCenter.sendRefresh(moment, RefreshAction.UPDATE)
                getMoment(comment.momentId) { _, _ -> }
            }

            completion(b, error)
        }
        compositeDisposable.add(disposable)
    }

    // 删除评论
    fun deleteComment(comment: MomentCommentModel, moment: CircleMomentModel, completion: (Boolean, String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.deleteComment(comment) deleteRequest@ { successful: ApiResult, error: String? ->
            val b = successful == ApiResult.SUCCESSFUL

            if (b) {
                // remove depends on MomentCommentModel equality to find the entry.
                moment.comments?.remove(comment)
            }

            // The save, refresh and re-fetch run whether or not the deletion succeeded.
            db.insertOrReplace(listOf(moment))
            refreshCenter.sendRefresh(moment, RefreshAction.UPDATE)
            getMoment(comment.momentId) { _, _ -> }

            completion(b, error)
        }
        compositeDisposable.add(disposable)
    }

    // 从本地获取评论
    fun getComment(commentId: String): MomentCommentModel? {
        return null
    }

    /**
     * POSTING delivers the event on the thread that posted it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        // Only a list payload containing InviteRecordModel entries of kind 1 is handled; any other
        // payload, or no matching records, ends here.
        val records = (event.obj1 as? List<*>)?.filterIsInstance<InviteRecordModel>()?.filter { it.kind == 1 }
        if (records.isNullOrEmpty()) return
        when (event.action) {
            // Invites into circles this user already holds are not shown again.
            "INVITE" -> EventBus.getDefault().post(Event(EVENT_CIRCLE_INVITE_INCOMING, records.filter { getCircle(it.targetId ?: "") == null }))
            // The inviter reloads the circle, which now lists the new member.
            "INVITE_RESULT" -> {
                // Each circle is fetched once even when several replies name it, since distinct
                // drops the repeats.
                records.mapNotNull { it.targetId }.distinct().forEach { updateCircleFromService(it, null) }
                EventBus.getDefault().post(Event(EVENT_CIRCLE_INVITE_REPLIED_INCOMING, records))
            }
        }
    }

    companion object {
        /**
         * The list event carries no object, while the info event carries the changed CircleModel.
         */
        const val EVENT_CIRCLE_LIST_CHANGED = "event_circle_list_changed"
        const val EVENT_CIRCLE_INFO_CHANGED = "event_circle_info_changed"
        const val EVENT_CIRCLE_INVITE_INCOMING = "event_circle_invite_incoming"
        const val EVENT_CIRCLE_INVITE_REPLIED_INCOMING = "event_circle_invite_replied_incoming"

        /**
         * The moment events carry the affected CircleMomentModel.
         */
        const val EVENT_MOMENT_DELETED = "event_moment_deleted"
        const val EVENT_MOMENT_INFO_CHANGED = "event_moment_info_changed"
    }
}

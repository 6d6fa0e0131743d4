/*
 * RefreshCenter keeps a queue of incoming refresh notices, stored in the account database, and
 * applies each one to the circle, moment, voiceimg or friend data, removing it once handled. It
 * also builds outgoing notices and sends them over the socket to the users who should refresh. An
 * EventBus "REFRESH_HORN" event feeds the queue through add, then executeRefreshQueue runs execute
 * for each entry, and execute finishes through remove(refresh, result). The queue edits and the
 * snapshot that drives execution are all posted to writeQueue. Construction registers the object
 * with EventBus, so each instance needs a matching deinit call.
 */
package com.velrito.qchat.manager.other

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.account.dialog.TitleDialog
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.DispatchQueue
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.delete
import com.velrito.qchat.database.getAllRefresh
import com.velrito.qchat.database.insert
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.websocket.sendRefreshNotice
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RefreshCenter(
    private val id: String
) {
    /**
     * The `!!` throws if no account database is open, so this class may only be built after one
     * is.
     */
    private val db = Database.INSTANCE.account!!
    /**
     * Loaded from the database on first use, so notices left over from earlier runs are retried.
     * Every access happens inside a writeQueue runnable.
     */
    private val refreshQueue: MutableList<RefreshModel> by lazy {
        db.getAllRefresh()
    }
    private val writeQueue = DispatchQueue("RefreshCenter/writeQueue")

    init {
        // Once registered, EventBus keeps this object and keeps delivering events to it until
        // deinit unregisters it.
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * POSTING runs on the poster's thread. That is fine here because add and executeRefreshQueue
     * only post work.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "REFRESH_HORN" -> {
                // `as?` only checks that obj1 is a List, not what its elements are. An obj1 that
                // is not a list becomes null and the event is ignored.
                val refresh = event.obj1 as? List<RefreshModel>
                if (refresh != null) {
                    add(refresh)
                    // Runs the whole stored queue, not only the new models, so entries kept by
                    // earlier NOT_REACHED results are tried again.
                    executeRefreshQueue()
                }
            }
        }
    }

    private fun add(models: List<RefreshModel>) {
        writeQueue.postRunnable(Runnable {
            // Drops incoming models whose id and type are already queued, so a repeated notice is
            // stored once; another type for the same id (a grant after an update) is kept.
            val target = models.toMutableList()
            // Example: the queue holds (A,1) and the incoming list is [(A,1),(A,10)]. Only (A,10)
            // is appended and inserted.
            for (queued in refreshQueue){
                target.removeAll{
                    queued.id == it.id && queued.type == it.type
                }
            }
            refreshQueue.addAll(target)
            db.insert(target)
        })
    }

    private fun remove(refresh: RefreshModel) {
        writeQueue.postRunnable(Runnable {
            // Matches on id and type rather than object identity, so a copy passed back from
            // execute still removes the stored entry.
            refreshQueue.removeAll {
                it.id == refresh.id && it.type == refresh.type
            }
            db.delete(refresh)
        })
    }

    private fun executeRefreshQueue() {
        writeQueue.postRunnable {
            // Iterates over a copy. The removals that execute triggers are posted as later
            // runnables, and the loop never walks the live list.
            val queue = refreshQueue.toList()
            for (i in queue) {
                execute(i)
            }
        }
    }

    fun sendRefresh(circle: CircleModel, action: RefreshAction) {
        val refresh = RefreshModel()
        refresh.id = circle.id
        // Only UPDATE and DELETE set a type here. For INSERT the type keeps whatever RefreshModel
        // starts with.
        if (action == RefreshAction.UPDATE) {
            refresh.type = 1
        } else if (action == RefreshAction.DELETE) {
            refresh.type = 2
        }
        //提醒他人
        val members = circle.members.toMutableList()
        members.add(circle.creator)
        members.removeAll {
            it == this.id
        }
        // The result callback is empty, so a failed send is neither retried nor reported.
        socketProvider.sendRefreshNotice(refresh, members) { code, msg ->

        }
    }

    fun sendRefresh(moment: CircleMomentModel, action: RefreshAction) {
        // Sends nothing when the moment's circle is not known locally.
        val circle = circleManager.getCircle(moment.circleId) ?: return
        val refresh = RefreshModel()
        refresh.id = moment.id
        when (action) {
            RefreshAction.INSERT -> {
                // INSERT (5) and UPDATE (3) both lead to the same moment fetch in execute.
                refresh.type = 5
            }
            RefreshAction.UPDATE -> {
                refresh.type = 3
            }
            RefreshAction.DELETE -> {
                refresh.type = 4
            }
        }
        //提醒他人
        val members = circle.members.toMutableList()
        members.add(circle.creator)
        members.removeAll {
            it == this.id
        }
        socketProvider.sendRefreshNotice(refresh, members) { code, msg ->

        }
    }


    fun sendRefresh(voiceimgId: String,action: RefreshAction){
        val refresh = RefreshModel()
        refresh.id = voiceimgId
        when (action) {
            RefreshAction.INSERT -> {
                refresh.type = 8
            }
            RefreshAction.UPDATE -> {
                refresh.type = 6
            }
            RefreshAction.DELETE -> {
                refresh.type = 7
            }
        }
        // Voiceimg notices go to every friend, not to circle members.
        val friends = friendManager.allFriends
        val members = friends.map {
            it.id
        }
        socketProvider.sendRefreshNotice(refresh, members) { code, msg ->

        }
    }

    fun sendRefresh(managers: List<String>,circleId: String,action: RefreshAction){
        val refresh = RefreshModel()
        refresh.id = circleId
        // Type 1 is the fallback for any action other than DELETE or INSERT, so receivers handle
        // it as a circle update.
        refresh.type = 1
        if (action == RefreshAction.DELETE){
            refresh.type = 9
        }else if (action == RefreshAction.INSERT){
            refresh.type = 10
        }
        // Only the listed managers are notified, and the current user is not filtered out.
        socketProvider.sendRefreshNotice(refresh, managers) { code, msg ->

        }
    }

    fun sendRefreshForUser(id: String,action: RefreshAction){
        val refresh = RefreshModel()
        refresh.id = id
        // The action is ignored, and the type is always 11.
        refresh.type = 11
        val friends = friendManager.allFriends
        val members = friends.map {
            it.id
        }
        socketProvider.sendRefreshNotice(refresh, members) { code, msg ->

        }
    }

    /**
     * Type codes: 0 no-op, 1 circle update, 2 circle delete, 3 and 5 moment fetch, 4 moment delete,
     * 6 to 8 voiceimg refresh, delete and append, 9 and 10 admin removal and grant, 11 user info.
     */
    private fun execute(refresh: RefreshModel) {
        // A type outside 0 to 11 matches no branch, so it is never removed and runs again on every
        // later pass.
        when (refresh.type) {
            0 -> {
                remove(refresh, ApiResult.SUCCESSFUL)
            }
            1 -> {
                // Goes through the result overload of remove, so a NOT_REACHED result keeps the
                // entry for a retry.
                circleManager.updateCircleFromService(refresh.id) { result, msg ->
                    remove(refresh, result)
                }
            }
            2 -> {
                // Deletes the circle locally only if it exists, but the notice is removed either
                // way.
                circleManager.getCircle(refresh.id)?.let { circleManager.delete(listOf(it)) }
                remove(refresh, ApiResult.SUCCESSFUL)
            }
            3 -> {
                circleManager.getMoment(refresh.id) { result, msg ->
                    remove(refresh, result)
                }
            }
            4 -> {
                circleManager.deleteMoment(refresh.id)
                remove(refresh, ApiResult.SUCCESSFUL)
            }
            5 -> {
                circleManager.getMoment(refresh.id) { result, msg ->
                    remove(refresh, result)
                }
            }
            6 -> {
                voiceimgManager.refreshVoiceimg(refresh.id){ result->
                    remove(refresh, result)
                }
            }
            7 -> {
                voiceimgManager.deleteVoiceimg(refresh.id)
                remove(refresh, ApiResult.SUCCESSFUL)
            }
            8 -> {
                voiceimgManager.appendVoiceimg(refresh.id){ result->
                    remove(refresh, result)
                }
            }
            9 -> {
                // Types 9 and 10 are removed before the dialog. A later pass will not show the
                // dialog again, even if it never appeared.
                remove(refresh, ApiResult.SUCCESSFUL)
                val circle =  circleManager.getCircle(refresh.id)
                if (circle != null){
                    val friend = friendManager.getFriend(circle.creator)
                    (QChatApplication.INSTANCE.lifecycle.frontActivity as? BaseActivity)?.apply {
                        val title = TitleDialog()
                        title.title = "友情提示"
                        title.content = friend.displayName+"已取消您\""+circle.name+"\"圈子的管理员权限"
                        title.onlyShow(this,"circleDeleteInsertDialog")
                    }
                    println(friend.displayName+"已取消您\""+circle.name+"\"圈子的管理员权限")
                }
            }
            10 -> {
                remove(refresh, ApiResult.SUCCESSFUL)
                val circle =  circleManager.getCircle(refresh.id)
                if (circle != null){
                    val friend = friendManager.getFriend(circle.creator)
                    (QChatApplication.INSTANCE.lifecycle.frontActivity as? BaseActivity)?.apply {
                        val title = TitleDialog()
                        title.title = "友情提示"
                        title.content = friend.displayName+"邀请您成为\""+circle.name+"\"圈子管理员哦"
                        title.onlyShow(this,"circleInsertDialog")
                    }
                    println(friend.displayName+"邀请您成为\""+circle.name+"\"圈子管理员哦")
                }
            }
            11 -> {
                // Requests user info for just this one id and clears the notice according to the
                // result.
                friendManager.getUserInfo(listOf(refresh.id)){ result->
                    remove(refresh, result)
                }
            }
        }
    }

    /**
     * Only NOT_REACHED keeps the entry. Any other result, including a server error, removes it for
     * good.
     */
    fun remove(refresh: RefreshModel, result: ApiResult) {
        if (result != ApiResult.NOT_REACHED) {
            remove(refresh)
        }
    }

}

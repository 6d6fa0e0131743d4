package com.velrito.qchat.manager.other

import com.google.gson.reflect.TypeToken
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.backupBlocker

/**
 * Per-account do-not-disturb list: sessions whose pushes are blocked. The list is kept in the
 * account's preferences and backed up to the server as a whole on every change; login restores
 * it from the backup (sync).
 */
class PushBlocker(id: String) {

    private var blockersJson: String by Preference(id, "push_blockers", "")

    private val blockers: MutableList<BlockerModel> =
        GsonParser.fromJson(blockersJson, object : TypeToken<ArrayList<BlockerModel>>() {}) ?: arrayListOf()

    fun isBlocked(sessionId: String): Boolean {
        return blockers.any { it.sessionId == sessionId }
    }

    /**
     * Adds the session and uploads the new list; the local list changes only when the server
     * accepts it. completion gets (succeeded, failure reason).
     */
    fun blockSession(sessionId: String, completion: (Boolean, String?) -> Unit) {
        if (isBlocked(sessionId)) {
            completion(true, null)
            return
        }
        val newList = blockers + BlockerModel(sessionId, System.currentTimeMillis())
        backup(newList, completion)
    }

    /**
     * Removes the session and uploads the new list, like blockSession.
     */
    fun unblockSession(sessionId: String, completion: (Boolean, String?) -> Unit) {
        if (!isBlocked(sessionId)) {
            completion(true, null)
            return
        }
        val newList = blockers.filter { it.sessionId != sessionId }
        backup(newList, completion)
    }

    /**
     * Replaces the local list with the server's backup; null clears it.
     */
    fun sync(blackList: List<BlockerModel>?) {
        save(blackList ?: emptyList())
    }

    fun deinit() {
    }

    private fun backup(newList: List<BlockerModel>, completion: (Boolean, String?) -> Unit) {
        ApiHelper.INSTANCE.backupBlocker(newList) { result, message ->
            val succeeded = result == ApiResult.SUCCESSFUL
            if (succeeded) {
                save(newList)
            }
            completion(succeeded, if (succeeded) null else message)
        }
    }

    private fun save(list: List<BlockerModel>) {
        blockers.clear()
        blockers.addAll(list)
        blockersJson = GsonParser.toJson(blockers)
    }
}

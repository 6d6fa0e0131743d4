/*
 * Handles the server reply to an invite response. On success it first saves the new status to the
 * local invite record: 2 for an accepted invite, 1 for a declined one. An accepted invite then
 * continues: the inviter is told over the socket, and the target circle is fetched so that
 * ReplyInviteCircleCallback can add it. In that branch the completion is left to that callback.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.database.updateInviteRecord
import com.velrito.qchat.friend.InviteRecordModel
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.getCircle
import com.velrito.qchat.network.websocket.sendInviteResult

internal class ReplyInviteResultCallback(
        private val manager: CircleManager,
        private val record: InviteRecordModel,
        private val accept: Boolean,
        private val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, message: String?) {
        val isSuccess = result == ApiResult.SUCCESSFUL
        if (isSuccess) {
            record.status = if (accept) 2 else 1
            manager.db.updateInviteRecord(record, record.status)
        }
        // Only an accepted invite notifies the inviter over the socket and fetches the circle to
        // join; a declined one reports the reply's own result.
        if (isSuccess && accept) {
            socketProvider.sendInviteResult(record, IgnoreReplyInviteResult)
            val targetId = record.targetId
            // With no target id there is no circle to fetch, so the accepted invite is reported as
            // failed with the reply's message.
            if (targetId != null) {
                manager.compositeDisposable.add(ApiHelper.INSTANCE.getCircle(targetId, ReplyInviteCircleCallback(manager, completion)))
            } else completion(false, message)
        } else completion(isSuccess, message)
    }
}

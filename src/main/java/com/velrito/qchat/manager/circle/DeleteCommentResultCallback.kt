/*
 * Handles the reply to deleting a comment. On success it removes every comment with the same id
 * from the moment (nothing happens if the list is null), broadcasts an update refresh for the
 * moment, and re-fetches the moment while discarding the result. The completion always receives
 * the success flag and the message.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.MomentCommentModel
import com.velrito.qchat.manager.account.refreshCenter
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiResult

internal class DeleteCommentResultCallback(
        private val manager: CircleManager,
        private val moment: CircleMomentModel,
        private val comment: MomentCommentModel,
        private val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, s: String?) {
        val isSuccess = result == ApiResult.SUCCESSFUL
        if (isSuccess) {
            moment.comments?.removeAll(CommentIdMatcher(comment))
            refreshCenter.sendRefresh(moment, RefreshAction.UPDATE)
            manager.getMoment(comment.momentId, IgnoreMomentCallback)
        }
        completion(isSuccess, s)
    }
}

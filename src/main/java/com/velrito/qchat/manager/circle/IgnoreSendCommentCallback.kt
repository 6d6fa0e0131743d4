/*
 * No-op callback that discards a result code and moment, for callers needing neither.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.network.http.ApiResult

internal object IgnoreSendCommentCallback : (ApiResult, CircleMomentModel?) -> Unit {
    override fun invoke(result: ApiResult, model: CircleMomentModel?) {
    }
}

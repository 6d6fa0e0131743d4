/*
 * No-op callback; DeleteCommentResultCallback passes it to getMoment so the re-fetched moment is
 * discarded.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.network.http.ApiResult

internal object IgnoreMomentCallback : (ApiResult, CircleMomentModel?) -> Unit {
    override fun invoke(result: ApiResult, model: CircleMomentModel?) {
    }
}

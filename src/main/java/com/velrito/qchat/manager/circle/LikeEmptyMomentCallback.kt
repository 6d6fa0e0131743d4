/*
 * Discards both the ApiResult and the moment, so a moment can be fetched again without handling
 * the reply.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.network.http.ApiResult

/**
 * 调用setMomentLike对指定动态进行赞和取消赞
 * 服务器返回结果后重新拉取该moment时使用的空回调
 */
object LikeEmptyMomentCallback : (ApiResult, CircleMomentModel?) -> Unit {
    override fun invoke(p1: ApiResult, p2: CircleMomentModel?) {
        // 不做操作
    }
}

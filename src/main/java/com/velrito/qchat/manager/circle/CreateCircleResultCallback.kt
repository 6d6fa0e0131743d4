/*
 * Handles the server reply to creating a circle: a returned model supplies the server id and
 * creation time for the local circle, which is then added to the manager before success is
 * reported.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.response.CreateResultModel

internal class CreateCircleResultCallback(
        private val manager: CircleManager,
        private val circle: CircleModel,
        private val completion: (Boolean, CircleModel?, String?) -> Unit
) : (ApiResult, CreateResultModel?, String?) -> Unit {
    override fun invoke(result: ApiResult, model: CreateResultModel?, s: String?) {
        // The ApiResult is never checked; only a non-null model decides success, and the message s
        // is passed on either way.
        model?.run {
            circle.id = this.id
            circle.createdTime = this.createdTime
            manager.add(listOf(circle))
            completion(true, circle, s)
        } ?: completion(false, null, s)
    }
}

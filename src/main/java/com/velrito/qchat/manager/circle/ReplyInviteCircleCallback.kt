/*
 * Final step of accepting a circle invite. When the circle fetch succeeds with a model, the circle
 * is added to the manager and the circle count in configManager is raised before success is
 * reported; otherwise failure is reported with the server message.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.manager.account.ConfigScenesType
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.network.http.ApiResult

internal class ReplyInviteCircleCallback(
        private val manager: CircleManager,
        private val completion: (Boolean, String?) -> Unit
) : (ApiResult, CircleModel?, String?) -> Unit {
    override fun invoke(r: ApiResult, model: CircleModel?, message: String?) {
        if (r == ApiResult.SUCCESSFUL && model != null) {
            manager.add(listOf(model))
            configManager.addCount(ConfigScenesType.CIRCLE)
            completion(true, null)
        } else completion(false, message)
    }
}

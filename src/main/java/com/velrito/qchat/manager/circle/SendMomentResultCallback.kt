/*
 * Handles the reply to posting a moment. When the server returns both an id and a creation time,
 * the moment takes them and is saved to the database. It becomes its circle's last moment if the
 * manager knows that circle, is broadcast as an insert, and raises the moment count.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.database.insertOrReplace
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.ConfigScenesType
import com.velrito.qchat.manager.account.refreshCenter
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiResult

internal class SendMomentResultCallback(
        private val manager: CircleManager,
        private val moment: CircleMomentModel,
        private val completion: (Boolean, String?) -> Unit
) : (ApiResult, String?, Long?, String?) -> Unit {
    override fun invoke(result: ApiResult, s: String?, l: Long?, s1: String?) {
        if (s != null && l != null) {
            moment.id = s
            moment.createdTime = l
            manager.db.insertOrReplace(listOf(moment))

            manager.getCircle(moment.circleId)?.also {
                manager.setLastMoment(moment, it)
            }
            refreshCenter.sendRefresh(moment, RefreshAction.INSERT)

            configManager.addCount(ConfigScenesType.CIRCLE_MOMENT)
        }
        // Success is judged by the result code alone, apart from the id check above, and s1 is the
        // message passed on.
        completion(result == ApiResult.SUCCESSFUL, s1)
    }
}

/*
 * Handles the server reply to a collect or uncollect request. On success it updates the moment's
 * collects list and collected flag, broadcasts an UPDATE refresh, writes the moment to the
 * database and fetches it again with an empty callback. The task's completion is called in every
 * case with the server's tips.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.database.insertOrReplace
import com.velrito.qchat.manager.account.refreshCenter
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiResult
import kotlin.collections.removeAll

/**
 * 调用setMomentCollect接口对指定动态进行收藏或取消收藏
 * 第一步: 根据collect在本地收藏中添加或移除这条动态
 * 第二步: 发送到Http服务器
 * 第三步: 发送成功则更新本地moment, 并重新拉取该moment
 * 第四步: 回调信息
 */
class SetMomentCollectResultCallback(private val task: SetMomentCollectTask) : (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, tips: String?) {
        val success = result == ApiResult.SUCCESSFUL
        if (success) {
            // 2. 更新本地collects
            val uid = task.manager.id // 用户id
            // Collecting appends the user id, while uncollecting removes every entry equal to it.
            if (task.collect)
                task.moment.collects.add(uid)
            else
                task.moment.collects.removeAll(CollectUidMatcher(uid))
            // 3. 更新moment
            task.moment.collected = task.collect
            refreshCenter.sendRefresh(task.moment, RefreshAction.UPDATE)
            task.manager.db.insertOrReplace(listOf(task.moment))
            // 4. 重新从服务器拉取该moment
            task.manager.getMoment(task.moment.id, com.velrito.qchat.manager.circle.CollectEmptyMomentCallback)
        }
        task.completion.invoke(success, tips)
    }
}

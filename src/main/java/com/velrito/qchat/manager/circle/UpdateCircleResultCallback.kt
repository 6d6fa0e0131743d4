/*
 * Applies a successful updateCircle reply to the locally stored circle and then reports the result
 * through the task's completion, which runs whether or not the request succeeded.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.manager.account.refreshCenter
import com.velrito.qchat.manager.other.RefreshAction
import com.velrito.qchat.network.http.ApiResult
import kotlin.jvm.internal.Ref

/**
 * 调用updateCircle来更新指定朋友圈的信息
 * 第一步: 判断是否有更新头像, 有则先上传头像到http服务器
 * 第二步: 向http服务器发送更新头像和/或标题(name)
 * 第三步: 发送成功则更新本地的朋友圈, 结果回调
 */
class UpdateCircleResultCallback(private val task: UpdateCircleTask, private val originUrl: Ref.ObjectRef<String?>) : (ApiResult, String?) -> Unit {
    override fun invoke(result: ApiResult, tips: String?) {
        val success = result == ApiResult.SUCCESSFUL
        if (success) {
            val circle = task.manager.getCircle(task.circleId)
            // If the circle is not found locally, nothing is changed, yet success is still
            // reported.
            if (circle != null) {
                refreshCenter.sendRefresh(circle, RefreshAction.UPDATE)
                // Only a non-null name or avatar URL overwrites a field; a null keeps the current
                // value.
                task.name?.let {
                    circle.name = it
                }
                originUrl.element?.let {
                    circle.avatar = it
                }
                task.manager.update(listOf(circle))
            }
        }
        task.completion(success, tips)
    }
}

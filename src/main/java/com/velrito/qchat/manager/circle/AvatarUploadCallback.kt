/*
 * Upload callback that copies the result's download URL into a shared reference for later readers;
 * a null result leaves the reference unchanged, and the second argument is ignored.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.network.http.response.UploadResultModel
import kotlin.jvm.internal.Ref

/**
 * 调用updateCircle来更新指定朋友圈的信息
 * 第一步: 判断是否有更新头像, 有则先上传头像到http服务器
 * 第二步: 向http服务器发送更新头像和/或标题(name)
 * 第三步: 发送成功则更新本地的朋友圈, 结果回调
 */
class AvatarUploadCallback(private val originUrl: Ref.ObjectRef<String?>) : (UploadResultModel?, String?) -> Unit {
    override fun invoke(result: UploadResultModel?, p2: String?) {
        if (result != null) {
            originUrl.element = result.downloadUrl
        }
    }
}

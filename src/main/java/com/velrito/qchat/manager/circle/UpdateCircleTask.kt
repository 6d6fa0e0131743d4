/*
 * Background task that may start an avatar upload, then sends the new name and avatar URL to the
 * server, with UpdateCircleResultCallback applying a successful reply locally. originUrl is shared
 * by AvatarUploadCallback, which writes it, and by the updateCircle call and the result callback,
 * which each read it.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.updateCircle
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext

/**
 * 调用updateCircle来更新指定朋友圈的信息
 * 第一步: 判断是否有更新头像, 有则先上传头像到http服务器
 * 第二步: 向http服务器发送更新头像和/或标题(name)
 * 第三步: 发送成功则更新本地的朋友圈, 结果回调
 */
class UpdateCircleTask(val manager: CircleManager, // 圈子管理器
                       val avatar: MediaModel?, // 头像, null=不更新
                       val name: String?, // 圈子标题, null=不更新
                       val circleId: String, // 圈子id
                       val completion: (Boolean, String?) -> Unit) : (AnkoAsyncContext<CircleManager>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<CircleManager>) {
        // 是否有头像要更新
        var originUrl: Ref.ObjectRef<String?> = Ref.ObjectRef()
        originUrl.element = null
        avatar?.let {
            MediaUploader.INSTANCE.uploadMedia(File(avatar.filePath), null,
                    AvatarUploadCallback(originUrl))
        }
        // 3. 发送到http服务器
        val disposable = ApiHelper.INSTANCE.updateCircle(name, originUrl.element, circleId, UpdateCircleResultCallback(this, originUrl))
        manager.compositeDisposable.add(disposable)
    }
}

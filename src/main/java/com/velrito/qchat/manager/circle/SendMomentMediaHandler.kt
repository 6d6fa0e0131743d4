/*
 * Runs once for each uploaded media item while a moment is being sent. It turns each upload result
 * into a VIContentModel appended to moment.contents, counts successes in the shared count, and
 * starts the moment request once every item has succeeded. The count and callbackFailed refs are
 * shared by all handlers of one send, so the first failing upload seen reports the failure and
 * later failures stay silent.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.chat.model.MediaModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.sendMoment
import com.velrito.qchat.voiceimg.model.VIContentModel
import kotlin.jvm.internal.Ref

/*
 * 方法参考: [CircleManager.sendMoment]
 */
class SendMomentMediaHandler(private val manager: CircleManager,
                             private val moment: CircleMomentModel, // 准备发送的monent
                             private val count: Ref.IntRef, // 上传成功的媒体文件数
                             private val medias: List<MediaModel>,
                             private val completion: (success: Boolean, tips: String?) -> Unit,
                             private val callbackFailed: Ref.BooleanRef) : (Boolean, String, String?, String?, MediaModel) -> Unit {

    override fun invoke(success: Boolean, // 上传媒体文件是否成功
                        origin: String, // 媒体文件上传成功后返回的文件下载链接 如果这个文件的类型是视频, 这个url为视频文件
                        videoCaptureImgUrl: String?, // 假如这个媒体文件是视频, 那么url为视频截图, 否则为null
                        voiceUrl: String?, // 如果这个文件的类型是语音, 这个为语音地址, 否则为null
                        currentMedia: MediaModel // 当前媒体文件
    ) {
        // 1. 构建VIContentModel
        val model = VIContentModel()
        model.width = currentMedia.width
        model.height = currentMedia.height
        model.ext = currentMedia.ext
        model.fileSize = currentMedia.fileSize
        // The model is appended before its URL fields are set below, and it is appended even when
        // the upload failed.
        moment.contents?.add(model)
        // Types 1 and 2 store origin as the image. Type 3 stores the capture as the image and
        // origin as the video. Type 4 stores voiceUrl and the duration truncated to Int. Any other
        // type keeps only the size and ext fields.
        when (currentMedia.type) {
            1, 2 -> {
                // 图片
                model.image = origin
            }
            3 -> {
                model.image = videoCaptureImgUrl
                model.video = origin
            }
            4 -> {
                model.audio = voiceUrl
                model.duration = currentMedia.duration.toInt()
            }
        }
        // Example: with 3 medias, the third successful callback makes count 3 and triggers
        // sendMoment, while a single failure means count can never reach 3, so nothing is sent.
        if (success) {
            // 2. 获取全部多媒体资源的回调次数加1
            count.element++
            // 3. 全部的多媒体都发送成功了, 那么执行进行moment的发送
            if (count.element == medias.size) {
                // 进行内容的发送
                val disposable = ApiHelper.INSTANCE.sendMoment(moment, SendMomentResultCallback(manager, moment, completion))
                // The request's disposable is kept in the manager's composite so that it is
                // disposed together with the manager's other requests.
                manager.compositeDisposable.add(disposable)
            }
        } else if (!callbackFailed.element) {
            // 媒体文件上传失败的话就认为朋友圈发送失败, 直接回调结果, 不会再进行失败回调
            completion.invoke(false, "服务器错误，请稍后重试")
            callbackFailed.element = true
        }
    }
}

package com.velrito.qchat.manager.circle

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * 调用setMomentCollect接口对指定动态进行收藏或取消收藏
 * 第一步: 根据collect在本地收藏中添加或移除这条动态
 * 第二步: 发送到Http服务器
 * 第三步: 发送成功则更新本地moment, 并重新拉取该moment
 * 第四步: 回调信息
 */
class DeleteCollectCallback(private val collectionSuccess: Ref.BooleanRef, private val latch: CountDownLatch)
    : (Boolean, String?) -> Unit {
    /**
     * Records the local delete result, then releases the single waiting thread.
     */
    override fun invoke(result: Boolean, tips: String?) {
        collectionSuccess.element = result
        latch.countDown()
    }
}

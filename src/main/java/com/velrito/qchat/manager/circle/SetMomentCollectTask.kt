/*
 * Background task that first updates the local collection and blocks until that finishes. Only if
 * that succeeded does it send the collect state to the server, handing the reply to
 * SetMomentCollectResultCallback. The flag and latch are shared with CollectSuccessCallback or
 * DeleteCollectCallback, which set the flag and count down once.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.setMomentCollect
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * 调用setMomentCollect接口对指定动态进行收藏或取消收藏
 * 第一步: 根据collect在本地收藏中添加或移除这条动态
 * 第二步: 发送到Http服务器
 * 第三步: 发送成功则更新本地moment, 并重新拉取该moment
 * 第四步: 回调信息
 */
class SetMomentCollectTask(val manager: CircleManager, // 朋友圈管理器
                           val collect: Boolean, // 收藏还是取消收藏
                           val moment: CircleMomentModel, // 对应的moment
                           val completion: (success: Boolean, tips: String?) -> Unit // 怕收藏结果回调
) : (AnkoAsyncContext<CircleManager>) -> Unit {
    override fun invoke(async: AnkoAsyncContext<CircleManager>) {
        // 1. 处理用户收藏
        val collectionSuccess = Ref.BooleanRef() // 收藏字段具体更新是否成功
        collectionSuccess.element = false
        // A count of 1 means the single local callback releases await, and the countDown that
        // happens before await returns also makes the callback's write to collectionSuccess
        // visible here.
        val countDownLatch = CountDownLatch(1) // 初始化一个
        // 收藏则添加到本地收藏, 取消收藏则从本地收藏中移除
        if (collect) {
            collectionManager.collection(moment, CollectSuccessCallback(collectionSuccess, countDownLatch))
        } else {
            collectionManager.deleteByTargetId(moment.id, DeleteCollectCallback(collectionSuccess, countDownLatch))
        }
        // 开启一次等待
        countDownLatch.await()
        // On local failure, completion runs on the UI thread and no request is sent.
        if (!collectionSuccess.element) {
            // 本地收藏处理失败了, 回调并返回更新失败
            async.uiThread(CollectFailedUiAction(this))
            return
        }
        // 3. 发送到Http服务器
        val disposable = ApiHelper.INSTANCE.setMomentCollect(moment.id, collect, SetMomentCollectResultCallback(this))
        manager.compositeDisposable.add(disposable)
    }
}

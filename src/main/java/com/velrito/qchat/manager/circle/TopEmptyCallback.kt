/*
 * No-op callback for pinning or unpinning moments; all three arguments, including the moment list,
 * are ignored.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleMomentModel

/**
 * 置顶/取消置顶动态时使用的空回调
 */
object TopEmptyCallback : (Boolean, MutableList<CircleMomentModel>?, String?) -> Unit {
    override fun invoke(p1: Boolean, p2: MutableList<CircleMomentModel>?, p3: String?) {
        // 什么也不做
    }
}

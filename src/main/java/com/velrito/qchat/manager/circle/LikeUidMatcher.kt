/*
 * Predicate that is true only when a string exactly equals the stored uid, case included.
 */
package com.velrito.qchat.manager.circle

/**
 * 调用setMomentLike对指定动态进行赞和取消赞
 * 服务器返回结果后, 用于在本地moment的赞列表中匹配当前用户
 */
class LikeUidMatcher(private val uid: String) : (String) -> Boolean {
    override fun invoke(p1: String): Boolean {
        return p1 == uid
    }
}

/*
 * Fixed limits shared across the app: page size, comment and text length bounds, and the maximum
 * friend count.
 */
package com.velrito.qchat.common

object Constants {

    /**
     * 每页条数
     */
    const val PAGE_COUNT = 20

    /**
     * 评论最大字数
     */
    const val MAXIMUM_COMMENT_COUNT = 200

    /**
     * 文本最大字数
     */
    const val MAXIMUM_TEXT_COUNT = 400

    /**
     * 文本最小字数
     */
    const val MINIMUM_TEXT_COUNT = 10

    /**
     * 好友最大数量
     */
    const val MAXIMUM_FRIEND_COUNT = 7
}

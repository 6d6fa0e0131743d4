/*
 * Wraps one nullable FriendDetailModel under the personalInfo key.
 */
package com.velrito.qchat.network.http.response

import com.velrito.qchat.friend.FriendDetailModel

/**
 * 获取自己的群组设置
 * @property personalInfo FriendDetailModel
 */
class FriendDetailResultModel {
    var personalInfo: FriendDetailModel? = null
}

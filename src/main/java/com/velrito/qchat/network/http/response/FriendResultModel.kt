package com.velrito.qchat.network.http.response

/**
 * 我的好友
 * @property friend String 好友
 * @property remark String 备注
 * @property note String 个性签名
 * @property privacy Int 好友阅后即焚
 * @property type Int 0正常好友 1离职状态 2被遗弃，擅自解除备注
 * @property createdTime Long 创建的时间戳
 */
class FriendResultModel {
    /**
     * Fields default to empty strings and zero so callers need no null checks.
     */
    var friend = ""
    var remark = ""
    var note = ""
    //0设为私密 1忽略共有朋友圈 2忽略共有群 4隐私：不让他看我朋友 5隐私：允许通过账号搜到我
    var privacy = 0
    //0正常好友 1离职状态 2被遗弃，擅自解除
    var type = 0
    var createdTime = 0L
}

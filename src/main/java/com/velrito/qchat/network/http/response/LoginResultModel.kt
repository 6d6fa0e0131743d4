package com.velrito.qchat.network.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.account.RelatedAccountModel
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.manager.other.BackupTransaction
import com.velrito.qchat.manager.wallet.WalletModel

/**
 * 登录后返回的数据
 * @property account AccountModel? 账户
 * @property backup BackupTransaction? 备份
 * @property counter CounterResultModel? 小计数器，里面有朋友圈未读、表情墙未读
 * @property circles List<CircleModel>? 我的圈子
 * @property detail FriendDetailResultModel? 个人设置
 * @property friends List<FriendResultModel>? 好友
 * @property wallet WalletModel? 钱包
 * @property relatedAccount RelatedAccountModel? 跨语言账号
 */
class LoginResultModel {

    //账户
    var account: AccountModel? = null

    //备份
    @SerializedName("backupTransaction")
    var backup: BackupTransaction? = null

    //我的圈子
    var circles: List<CircleModel>? = null

    //列表用的计数
    @SerializedName("countList")
    var counter: CounterResultModel? = null

    //个人设置
    @SerializedName("myDetail")
    var detail: FriendDetailResultModel? = null

    //我的好友
    var friends: List<FriendResultModel>? = null

    //钱包
    @SerializedName("walletInfo")
    var wallet: WalletModel? = null

    //跨语言账号
    @SerializedName("crossAccount")
    var relatedAccount: RelatedAccountModel? = null
}

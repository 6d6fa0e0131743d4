/*
 * Formats amounts held in hundredths as decimal strings: yuan drops the fraction when it is zero,
 * and pointYuan always shows two decimals. Also holds WalletManager, the user's wallet.
 */
package com.velrito.qchat.manager.wallet

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.payManager
import com.velrito.qchat.manager.account.socketProvider
import com.velrito.qchat.manager.pay.model.BaseGoodsModel
import com.velrito.qchat.manager.pay.model.PayRecordModel
import com.velrito.qchat.network.NetworkWatcher
import com.velrito.qchat.network.http.ApiError
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.getBaseProduct
import com.velrito.qchat.network.http.getPayRecords
import com.velrito.qchat.network.http.getWallet
import com.velrito.qchat.network.http.openRedPacket
import com.velrito.qchat.network.http.redPacketDetail
import com.velrito.qchat.network.http.setWalletPassword
import com.velrito.qchat.network.http.verifyPassword
import com.velrito.qchat.network.http.withdraw
import com.velrito.qchat.network.websocket.sendRedPacketResult
import com.velrito.qchat.network.websocket.core.WSState
import com.velrito.qchat.wallet.redpacket.OpenRedPacketResultModel
import com.velrito.qchat.wallet.redpacket.RedPacketModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.security.SecureRandom
import kotlin.properties.Delegates

var Int.yuan: String
    get() {
        // For example, 150 gives "1.50", while 200 skips this branch and gives "2".
        if (this % 100 > 0) return String.format("%.2f", (this / 100f))
        return (this / 100).toString()
    }
    set(value) {}

var Int.pointYuan: String
    get() {
        return String.format("%.2f", (this.toFloat()/100))
    }
    set(value) {}

var Long.yuan: String
    get() {
        if (this % 100 > 0) return String.format("%.2f", (this.toFloat() / 100))
        return (this / 100).toString()
    }
    set(value) {}

var Long.pointYuan: String
    get() {
        return String.format("%.2f", (this.toFloat()/100))
    }
    set(value) {}

/**
 * 钱包管理
 *
 * @property id 用户ID
 */
class WalletManager(private val id: String) {

    // 钱包
    private var walletJson: String by Preference(id, "wallet", "")
    var wallet: WalletModel by Delegates.observable(WalletModel()) { _, _, _ ->
        walletJson = GsonParser.toJson(wallet)
    }

    // 短信验证码发送时间
    private var _smsSendTime: Long by Preference(id, "sms_send_time", 0L)
    var smsSendTime: Long by Delegates.observable(_smsSendTime) { _, _, new ->
        _smsSendTime = new
    }

    // 短信验证码
    private var _smsCode: String by Preference(id, "sms_code", buildCode())
    private var smsCode: String by Delegates.observable(_smsCode) { _, _, new ->
        _smsCode = new
    }

    // 在需要执行delete操作的地方，一定要调用deinit才能正确执行dispose操作
    internal val compositeDisposable = CompositeDisposable()

    init {
        wallet = if (walletJson.isNotEmpty())
            GsonParser.fromJson(walletJson, WalletModel::class.java) ?: WalletModel()
        else WalletModel()
    }

    // 生成短信验证码
    fun buildSmsCode(): String {
        smsSendTime = System.currentTimeMillis()
        smsCode = buildCode()
        return smsCode
    }

    // 是否在短信验证时间段内
    fun isAbateToSmsCodeVerification(): Boolean =
        (System.currentTimeMillis() - smsSendTime) <= (90 * 1000)

    // 验证短信验证码
    fun verificationSmsCode(smsCode: String): Boolean = (this.smsCode == smsCode)

    // 清除短信验证码
    fun smsCodeClean() {
        smsSendTime = 0
    }

    // 生成4位验证码
    private fun buildCode(): String {
        val random = SecureRandom()
        return StringBuilder().apply {
            append(random.nextInt(10))
            append(random.nextInt(10))
            append(random.nextInt(10))
            append(random.nextInt(10))
        }.toString()
    }

    // 资源释放
    fun deinit() {
        compositeDisposable.dispose()
    }

    // 同步钱包信息
    fun sync(wallet: WalletModel?) {
        wallet?.apply {
            this@WalletManager.wallet = this
            EventBus.getDefault().post(Event(EVENT_WALLET_CHANGED))
        }
    }

    // 从服务器获取钱包数据
    fun updateWallet(completion: (isSuccess: Boolean, error: String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getWallet(id) { result, data, error ->
            if ((result == ApiResult.SUCCESSFUL) && data != null) {
                sync(data)
                completion(true, null)
            } else completion(false, error)
        }
        compositeDisposable.add(disposable)
    }

    // 设置密码
    fun setupPassword(oldPwd: String?, newPwd: String,
                      completion: (isSuccess: Boolean, error: String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.setWalletPassword(id, oldPwd, newPwd) { result, _, error ->
            val isSuccess = (result == ApiResult.SUCCESSFUL)
            if (isSuccess) updateWallet { _, _ -> }
            completion(isSuccess, error)
        }
        compositeDisposable.add(disposable)
    }

    // 验证密码
    fun verifyPassword(pwd: String, completion: (isSuccess: Boolean, error: String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.verifyPassword(id, pwd) { result, _, error ->
            val isSuccess = (result == ApiResult.SUCCESSFUL)
            completion(isSuccess, error)
        }
        compositeDisposable.add(disposable)
    }

    // 充值
    fun recharge(count: Int, password: String, platform: Int,
                 completion: (isSuccess: Boolean, error: String?) -> Unit) {
        getBaseGoods { isSuccess, goods, error ->
            if (!isSuccess) {
                completion(false, error)
                return@getBaseGoods
            }

            val filterGoods = goods?.filter { it.type == 1 }
            if ((filterGoods.isNullOrEmpty()) || (this.id.isEmpty())) {
                completion(false, "充值失败，充值商品不存在")
                return@getBaseGoods
            }

            val baseGoods = filterGoods.first()
            payManager.pay(GoodsOrder(
                    baseGoods.name,
                    baseGoods.type,
                    this.id,
                    platform,
                    GsonParser.toJsonTree(baseGoods),
                    count,
                    password,
                    baseGoods.id
            )) { isSuccess_, _, _, error_ ->
                completion(isSuccess_, error_)
                if (isSuccess_) updateWallet { _,_ -> }
            }
        }
    }

    // 提现
    fun withdraw(count: Int, password: String,
                 completion: (isSuccess: Boolean, error: String?) -> Unit) {
        getBaseGoods { isSuccess, goods, error ->
            if (!isSuccess) {
                completion(false, error)
                return@getBaseGoods
            }

            val filterGoods = goods?.filter { it.type == 2 }
            if ((filterGoods.isNullOrEmpty()) || (this.id.isEmpty())) {
                completion(false, "提现失败，提现规则获取失败")
                return@getBaseGoods
            }

            val model = WithdrawModel(
                    user        = this.id,
                    mirror      = GsonParser.toJsonTree(filterGoods.first()),
                    count       = count,
                    password    = password,
                    productId   = filterGoods.first().id)

            val disposable = ApiHelper.INSTANCE.withdraw(model) { result, error_ ->
                val isSuccess_ = (result == ApiResult.SUCCESSFUL)
                if (isSuccess_) updateWallet { _, _ -> }
                completion(isSuccess_, error_)
            }

            compositeDisposable.add(disposable)
        }
    }

    // 发送红包
    fun sendRedPacket(redPacket: RedPacketModel, password: String, platform: Int,
                      completion: (isSuccess: Boolean, redPacketId: String?, error: String?) -> Unit) {
        if (NetworkWatcher.INSTANCE.socketStatus != WSState.OPEN) {
            completion(false, null, "服务器连接失败")
            return
        }

        getBaseGoods { isSuccess, goods, error ->
            if (!isSuccess) {
                completion(false, null, error)
                return@getBaseGoods
            }

            val filterGoods = goods?.filter { it.type == 3 }
            if ((filterGoods.isNullOrEmpty()) || (this.id.isEmpty())) {
                completion(false, null, "发送红包失败，发送规则获取失败")
                return@getBaseGoods
            }

            val baseGoods = filterGoods.first()
            payManager.pay(GoodsOrder(
                    baseGoods.name,
                    baseGoods.type,
                    this.id,
                    platform,
                    GsonParser.toJsonTree(baseGoods),
                    redPacket.amount,
                    password,
                    baseGoods.id,
                    GsonParser.toJsonTree(redPacket)
            )) { isSuccess_, id, orderRecord, error_ ->
                completion(isSuccess_, id, error_)
                if (isSuccess_) {
                    updateWallet { _,_ -> }

                    if (!id.isNullOrEmpty() && orderRecord != null) {
                        redPacket.id            = id
                        redPacket.createdTime   = orderRecord.updatedTime
                        EventBus.getDefault().post(Event(EVENT_RED_PACKET_SENT, redPacket))
                    }
                }
            }
        }
    }

    // 拆红包
    fun openRedPacket(id: String, message: MessageModel,
                      completion: (isSuccess: Boolean, result: OpenRedPacketResultModel?, error: String?) -> Unit): Disposable {
        return ApiHelper.INSTANCE.openRedPacket(id, this.id) { _, data, error_ ->
            if (data != null) {
                data.messageId    = message.id
                data.receiverId   = this.id
                messageManager.redPacketReceived(data, message)
                completion(true, data, null)

                // 更新发送者红包领取信息
                if (message.sender != data.receiverId) {
                    socketProvider.sendRedPacketResult(data, message) { _,_ -> }
                }
            } else {
                // 如果红包已领取完毕，在本地更新红包状态
                if (ApiError.RED_PACKET_FINISHED.description() == error_) {
                    messageManager.redPacketReceived(null, message)
                }
                completion(false, null, error_)
            }
        }
    }

    // 红包详情
    fun redPacketDetail(id: String,
                        completion: (isSuccess: Boolean, data: RedPacketModel?, error: String?) -> Unit): Disposable {
        return ApiHelper.INSTANCE.redPacketDetail(id) { _, data, error_ ->
            if (data != null) completion(true, data, null)
            else completion(false, null, error_)
        }
    }

    // 判断红包是否过期（1天）
    fun isRedPacketExpired(time: Long): Boolean =
            (System.currentTimeMillis() > (time + 86400000))

    // 拉取支付记录
    fun getPayRecords(time: Long, after: Boolean, count: Int,
                      completion: (isSuccess: Boolean, data: List<PayRecordModel>?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getPayRecords(this.id, time, after, count) { state, data, _ ->
            val isSuccess = (state == ApiResult.SUCCESSFUL)
            data?.forEach {
                it.ensure()
            }
            completion(isSuccess, data)
        }
        compositeDisposable.add(disposable)
    }

    // 获取规则商品
    private fun getBaseGoods(completion: (isSuccess: Boolean, goods: List<BaseGoodsModel>?, error: String?) -> Unit) {
        val disposable = ApiHelper.INSTANCE.getBaseProduct { state, data, error ->
            val isSuccess = (state == ApiResult.SUCCESSFUL)
            completion(isSuccess, data, error)
        }
        compositeDisposable.add(disposable)
    }

    // 获取好友席位规则
    fun getFriendSeatGoods(completion: (isSuccess: Boolean, goods: BaseGoodsModel?, error: String?) -> Unit) {
        getBaseGoods { isSuccess, goods, error ->
            if (!isSuccess) {
                completion(false, null, error)
                return@getBaseGoods
            }

            val filterGoods = goods?.filter { it.type == 5 }
            if ((filterGoods.isNullOrEmpty()) || (this.id.isEmpty())) {
                completion(false, null, "好友席位规则获取失败")
                return@getBaseGoods
            }

            completion(true, filterGoods.first(), null)
        }
    }

    // 创建订单并支付
    fun createOrderAndPay(goods: BaseGoodsModel, count: Int, password: String, platform: Int,
                          completion: (isSuccess: Boolean, error: String?) -> Unit) {
        payManager.pay(GoodsOrder(
                goods.name,
                goods.type,
                this.id,
                platform,
                GsonParser.toJsonTree(goods),
                count,
                password,
                goods.id
        )) { isSuccess_, _, _, error_ ->
            completion(isSuccess_, error_)
            if (isSuccess_) updateWallet { _, _ -> }
        }
    }

    companion object {
        const val EVENT_RED_PACKET_SENT = "event_red_packet_sent"
        const val EVENT_WALLET_CHANGED = "event_wallet_changed"
    }
}

/*
 * Picks one vendor push service from the ROM type detected when the single instance is built,
 * registers with it, and keeps the token in pushToken, which the vendor receivers also write.
 * Payloads come back through the handle methods, which forward to an optional PushInterface and
 * log. opsInApplication runs the registration and creates the notification channel that
 * showNotification uses on Android 8.0 and later. On EMUI, opsInLaunchActivity then connects to
 * HMS so that the token reaches HuaweiPushReceiver.
 */
package com.velrito.push

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle

import com.coloros.mcssdk.PushManager
import com.coloros.mcssdk.callback.PushAdapter
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.common.handler.ConnectHandler
import com.huawei.android.hms.agent.push.handler.GetTokenHandler
import com.velrito.ROMUtils
import com.velrito.ROMUtils.ROM
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager
import com.vivo.push.model.UPSNotificationMessage
import com.xiaomi.mipush.sdk.MiPushClient

import kotlin.random.Random

class QchatPushAgent private constructor() {
    /**
     * Holds the last token reported by whichever vendor answered; it is empty until a registration
     * succeeds and is overwritten by each later success.
     */
    var pushToken: String = ""
    private val type = ROMUtils().romType
    /**
     * Optional listener; payloads that arrive before setPushInterface is called are only logged.
     */
    private var pushInterface: PushInterface? = null

    // 小米推送
    private val XIAOMI_PUSH_APPID = "YOUR_XIAOMI_PUSH_APP_ID"
    private val XIAOMI_PUSH_APPKEY = "YOUR_XIAOMI_PUSH_APP_KEY"

    // oppo推送
    private val OPPO_PUSH_APPKEY = ""
    private val OPPO_PUSH_APPSECERT = ""

    /**
     * Holds the only instance; the constructor is private.
     */
    private object Singleton {
        val value = QchatPushAgent()
    }

    /**
     * Xinge handles every ROM other than MIUI, EMUI and ColorOS, including FuntouchOS and Flyme;
     * on ColorOS nothing registers unless Oppo push is supported.
     */
    fun opsInApplication(context: Application) {
            if (type === ROM.MIUI) {
                MiPushClient.registerPush(context, XIAOMI_PUSH_APPID, XIAOMI_PUSH_APPKEY)
            } else if (type === ROM.EMUI) {
                // Only initializes HMS; connecting and requesting the token happen later in
                // opsInLaunchActivity, which needs an Activity.
                HMSAgent.init(context)
            } else if (type === ROM.ColorOS) {
                //oppo push
                if (PushManager.isSupportPush(context)) {
                    // 注册接口
                    PushManager.getInstance().register(context, OPPO_PUSH_APPKEY, OPPO_PUSH_APPSECERT, object : PushAdapter() {
                        // Code 0 is treated as success and s is stored as the token; any other
                        // code is only logged, leaving pushToken unchanged.
                        override fun onRegister(code: Int, s: String) {//注册成功
                            if (code == 0) {
                                println("=======QchatPush oppo regist success:" + s)
                                QchatPushAgent.INSTANCE.pushToken = s
                            } else {//注册失败
                                println("=======QchatPush oppo regist failed:" + code)
                            }
                        }
                    })
                }
            } else {
                XGPushManager.registerPush(context, object : XGIOperateCallback {
                    override fun onSuccess(data: Any?, flag: Int) {
                        println("=======QchatPush xg regist success:" + data)
                        // data is nullable, so a null result is stored as the text "null".
                        pushToken = data.toString()
                    }

                    override fun onFail(data: Any?, errCode: Int, msg: String?) {
                        println("=======QchatPush xg regist failed:" + errCode + ";" + msg)
                    }
                })
            }
            initNotifications(context)
    }

    /**
     * Acts only on EMUI. getToken reports just a result code; the token itself arrives in
     * HuaweiPushReceiver.onToken, and only after a connect with code 0.
     */
    fun opsInLaunchActivity(context: Activity) {
            if (type === ROM.EMUI) {
                HMSAgent.connect(context, object : ConnectHandler {
                    override fun onConnect(code: Int) {
                        println("=======QchatPush huawei connect res:" + code)
                        if (code == 0) {
                            HMSAgent.Push.getToken(object : GetTokenHandler {
                                override fun onResult(res: Int) {
                                    println("=======QchatPush huawei getTokn res:" + res)
                                }
                            })
                        }
                    }
                })
            }
    }

    fun setPushInterface(intef: PushInterface) {
        this.pushInterface = intef
    }

    /**
     * Each handle method forwards to the listener if one is set and then logs, so the log line
     * appears whether or not anyone listens.
     */
    fun handleXiaomiPushContent(content: String) {
        if (this.pushInterface != null) {
            this.pushInterface!!.onXiaomiContent(content)
        }
        println("=======QchatPush xiaomi content:" + content)
    }

    fun handleHuaweiPushContent(content: String) {
        if (this.pushInterface != null) {
            this.pushInterface!!.onHuaweiContent(content)
        }
        println("=======QchatPush huawei content:" + content)
    }

    /**
     * Only the message's content string is passed on, while the log prints the whole message
     * object.
     */
    fun handleVivoPushContent(content: UPSNotificationMessage) {
        if (this.pushInterface != null) {
            this.pushInterface!!.onVivoContent(content.content)
        }
        println("=======QchatPush vivo content:" + content)
    }

    fun handleOppoPushContent(content: Bundle) {
        if (this.pushInterface != null) {
            this.pushInterface!!.onOppoContent(content)
        }
        println("=======QchatPush oppo content:" + content)
    }

    fun handleXingePushContent(content: String) {
        if (this.pushInterface != null) {
            this.pushInterface!!.onXingeContent(content)
        }
        println("=======QchatPush xinge content:" + content)
    }
    /**
     * 初始化通知栏 (适配android 8.0)
     *
     * @param context
     */
    private fun initNotifications(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The package name is the channel id, and showNotification builds with the same id, so
            // the two must stay in step.
            val name = context.packageName
            val description = "奇聊推送通知"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(name, "奇聊", importance)
            mChannel.description = description
            nm.createNotificationChannel(mChannel)
        }
    }

    fun showNotification(context: Context, title: String, text: String, icon: Int) {
        val nfId = Random(System.nanoTime()).nextInt()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 先取消再发
        notificationManager.cancelAll()

        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, context.getPackageName())
        } else {
            builder = Notification.Builder(context)
        }
        builder.setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(icon)
                .setAutoCancel(true)

        val notification = builder.build()
        notificationManager.notify(nfId, notification)
    }

    /**
     * Short vendor name for the detected ROM; for example, FuntouchOS gives "vivo", and any ROM
     * not listed gives "android".
     */
    val romTypeString: String
        get() {
            return when(type) {
                ROM.MIUI -> "xiaomi"
                ROM.ColorOS -> "oppo"
                ROM.EMUI -> "huawei"
                ROM.FuntouchOS -> "vivo"
                ROM.Flyme -> "meizu"
                else -> "android"
            }
        }

    companion object {
        /**
         * Every receiver in this package reaches the agent through this instance.
         */
        val INSTANCE: QchatPushAgent = Singleton.value
    }
}

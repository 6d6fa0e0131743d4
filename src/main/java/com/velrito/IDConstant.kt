package com.velrito

/**
 * WeChat and QQ credentials, exposed as compile-time constants.
 */
object IDConstant {
    const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"     // 微信appid
    const val WECHAT_APP_KEY = "YOUR_WECHAT_APP_KEY"   // 微信AppKey
    const val WECHAT_MCHID = "YOUR_WECHAT_MCHID"     // 微信商户号
    const val QQ_APP_ID = "YOUR_QQ_APP_ID"        // QQ APP_ID
    const val QQ_APP_KEY = "YOUR_QQ_APP_KEY"   // QQ APP_KEY
}

package com.velrito.qchat.manager.other

/**
 * Device description sent at login and registration: the device id and the push ROM type
 * (xiaomi, oppo, huawei, vivo, meizu or android).
 */
class DeviceInfo(
    val device: String,
    val rom: String
)

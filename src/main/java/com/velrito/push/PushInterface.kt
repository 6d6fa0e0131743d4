/*
 * Callbacks the agent invokes for each vendor with message payloads; Oppo passes a Bundle, the
 * others pass strings.
 */
package com.velrito.push

import android.os.Bundle

interface PushInterface {
    fun onXiaomiContent(json: String)
    fun onHuaweiContent(json: String)
    fun onVivoContent(json: String)
    fun onOppoContent(json: Bundle)
    fun onXingeContent(json: String)
}

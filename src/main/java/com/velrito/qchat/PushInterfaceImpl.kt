/*
 * Push callback handler registered by MainActivity. Each method receives a payload as a JSON
 * string or Bundle, and every body is empty.
 */
package com.velrito.qchat

import android.os.Bundle

import com.velrito.push.PushInterface

class PushInterfaceImpl : PushInterface {

    override fun onXingeContent(json: String) {

    }

    override fun onXiaomiContent(json: String) {

    }

    override fun onHuaweiContent(json: String) {

    }

    override fun onOppoContent(extras: Bundle) {

    }

    override fun onVivoContent(json: String) {

    }

}

/*
 * Holds a domain and port and builds a wss URL from them.
 */
package com.velrito.qchat.network.http.response

class URIResultModel {

    /**
     * ip地址
     */
    var domain: String? = null
    /**
     * 端口号
     */
    var port: String? = null

    fun getWSS():String?{
        if (domain.isNullOrEmpty() || port.isNullOrEmpty()){
            return null
        }
        return "wss://$domain:$port"
    }

}

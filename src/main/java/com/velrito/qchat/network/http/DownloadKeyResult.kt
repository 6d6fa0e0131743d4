/*
 * Holds an Int r and a nullable String p.
 */
package com.velrito.qchat.network.http

internal class DownloadKeyResult {

    var r = 0
    var p: String? = null

    fun password(): String? {
        return null
    }

}

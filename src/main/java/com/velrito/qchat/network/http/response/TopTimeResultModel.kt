/*
 * Single-field holder for a top time, 0 when the key is absent.
 */
package com.velrito.qchat.network.http.response

class TopTimeResultModel {
    /**
     * 微秒
     */
    var topTime = 0L
}

/*
 * Lists three outcomes a caller can assign to an API call.
 */
package com.velrito.qchat.network.http

enum class ApiResult {
    SUCCESSFUL,
    FAILED,
    NOT_REACHED
}

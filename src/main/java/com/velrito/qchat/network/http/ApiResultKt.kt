/*
 * Maps a response to SUCCESSFUL when its status is 200, and to FAILED otherwise; it never yields
 * NOT_REACHED.
 */
@file:JvmName("ApiResultKt")

package com.velrito.qchat.network.http

val ApiResponse<*>.apiResult: ApiResult
    get() = if (success) ApiResult.SUCCESSFUL else ApiResult.FAILED

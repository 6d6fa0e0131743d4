/*
 * Wraps an ApiError; errorCode is its ordinal, so reordering the ApiError constants changes the
 * codes.
 */
package com.velrito.qchat.network.http

class ApiThrowable(val error: ApiError) : Throwable() {
    val errorCode = error.ordinal
    override fun getLocalizedMessage(): String {
        return error.description()
    }

}

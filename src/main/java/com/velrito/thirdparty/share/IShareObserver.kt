/*
 * Callback contract for share results: a ShareSubject code plus an optional message.
 */
package com.velrito.thirdparty.share

interface IShareObserver {
    fun shareCallback(code: Int, codeStr: String?)
}

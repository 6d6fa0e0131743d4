/*
 * Callback contract for payment results sent out by PaySubject.notifyDataSetChanged.
 */
package com.velrito.thirdparty.pay

interface IPayObserver {
    fun payCallback(code: Int, codeStr: String?)
}

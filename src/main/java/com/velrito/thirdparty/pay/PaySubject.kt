/*
 * Process-wide broadcaster of payment results. It is a lazily created singleton that holds a list
 * of strongly referenced observers plus one weakly referenced observer, and every one of them is
 * told of each result.
 */
package com.velrito.thirdparty.pay

import java.lang.ref.WeakReference
import java.util.ArrayList

class PaySubject private constructor() {

    private val list: MutableList<IPayObserver>

    /**
     * Only one weak observer is kept: a later setIPayObserver call replaces it, and it stops being
     * called once its target is garbage collected.
     */
    private var iPayObserver:WeakReference<IPayObserver>? = null

    fun setIPayObserver(payObserver:IPayObserver) {
        iPayObserver = WeakReference(payObserver)
    }

    init {
        list = ArrayList()
    }

    fun registerDataSetObserver(observer: IPayObserver) {
        if (!list.contains(observer)) {
            list.add(observer)
        }
    }

    fun unregisterDataSetObserver(observer: IPayObserver) {
        if (list.contains(observer)) {
            list.remove(observer)
        }
    }

    /**
     * Listed observers are called in registration order, then the weak one if it is still alive.
     * Observers must not register or unregister from inside the callback, because changing the
     * ArrayList during the loop throws ConcurrentModificationException.
     */
    fun notifyDataSetChanged(code: Int, codeStr: String?) {
        for (observer in list) {
            observer.payCallback(code, codeStr)
        }
        iPayObserver?.get()?.payCallback(code,codeStr)
    }

    companion object {

        private var instance: PaySubject? = null

        const val SHARE_CODE_OK = 0
        const val SHARE_CODE_USER_CANCEL = 1
        const val SHARE_CODE_AUTH_DENIED = 2
        const val SHARE_CODE_SENT_FAILED = 3
        const val SHARE_CODE_UNSUPPORT = 4

        @Synchronized
        fun getInstance(): PaySubject {
            if (instance == null) {
                instance = PaySubject()
            }
            return instance!!
        }
    }

}

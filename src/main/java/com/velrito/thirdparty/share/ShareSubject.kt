/*
 * Process-wide broadcaster of share results. It is a lazily created singleton:
 * registerDataSetObserver fills its observer list, and notifyDataSetChanged calls each observer in
 * order. The WeChat entry activity and MyQQShare are the callers of notifyDataSetChanged.
 */
package com.velrito.thirdparty.share

import java.util.ArrayList

class ShareSubject private constructor() {

    private val list: MutableList<IShareObserver>

    init {
        list = ArrayList()
    }

    /**
     * contains compares with equals, so the same observer is never added twice. Observers stay
     * strongly held until they are unregistered.
     */
    fun registerDataSetObserver(observer: IShareObserver) {
        if (!list.contains(observer)) {
            list.add(observer)
        }
    }

    fun unregisterDataSetObserver(observer: IShareObserver) {
        if (list.contains(observer)) {
            list.remove(observer)
        }
    }

    /**
     * Observers must not register or unregister inside shareCallback, since changing the ArrayList
     * during this loop throws ConcurrentModificationException.
     */
    fun notifyDataSetChanged(code: Int, codeStr: String?) {
        for (observer in list) {
            observer.shareCallback(code, codeStr)
        }
    }

    companion object {

        private var instance: ShareSubject? = null

        const val SHARE_CODE_OK = 0
        const val SHARE_CODE_USER_CANCEL = 1
        const val SHARE_CODE_AUTH_DENIED = 2
        const val SHARE_CODE_SENT_FAILED = 3
        const val SHARE_CODE_UNSUPPORT = 4

        @Synchronized
        fun getInstance(): ShareSubject {
            if (instance == null) {
                instance = ShareSubject()
            }
            return instance!!
        }
    }

}

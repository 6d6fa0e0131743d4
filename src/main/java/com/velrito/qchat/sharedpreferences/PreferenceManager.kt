/*
 * Keeps a single boolean flag in the shared preference store under one fixed key. Before any
 * write, reading the flag returns false.
 */
package com.velrito.qchat.sharedpreferences

object PreferenceManager {
    private const val IS_HAS_FINGER_PRINT_API = "is_has_finger_print_api"

    fun setHasFingerPrintApi(isHasFingerPrintApi: Boolean) {
        PreferenceImpl.getInstance().put(IS_HAS_FINGER_PRINT_API, isHasFingerPrintApi)
    }

    /**
     * true 代表拥有指纹识别这个API，false代表没有
     */
    fun isHasFingerPrintApi(): Boolean {
        return PreferenceImpl.getInstance().getBoolean(IS_HAS_FINGER_PRINT_API)
    }
}

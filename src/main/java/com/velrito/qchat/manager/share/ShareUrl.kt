/*
 * Integer content type codes that ShareManager passes to createShareUrl.
 */
package com.velrito.qchat.manager.share

object ShareUrl {
    const val VOICEIMG = 0
    const val MOMENT = 1
    const val CARD = 2
}

/*
 * Runs on the UI thread when the avatar upload gives no URL, reporting failure with no circle and
 * no message.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.circle.CircleModel

internal class CreateCircleFailed(
        private val completion: (Boolean, CircleModel?, String?) -> Unit
) : (CircleManager) -> Unit {
    override fun invoke(it: CircleManager) {
        completion(false, null, null)
    }
}

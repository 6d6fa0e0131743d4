/*
 * Upload callback that copies the result's download URL into a shared reference; a null result
 * leaves the reference unchanged.
 */
package com.velrito.qchat.manager.circle

import com.velrito.qchat.network.http.response.UploadResultModel
import kotlin.jvm.internal.Ref

internal class CircleUploadCallback(
        private val originUrl: Ref.ObjectRef<String?>
) : (UploadResultModel?, String?) -> Unit {
    override fun invoke(model: UploadResultModel?, s: String?) {
        model?.run { originUrl.element = this.downloadUrl }
    }
}

/*
 * Wraps an UploadResult; downloadUrl is read through from original, null if original is null.
 */
package com.velrito.qchat.network.http.response

class UploadResultModel {
    var original: UploadResult? = null

    var downloadUrl: String? = null
        get() = original?.downloadUrl

}

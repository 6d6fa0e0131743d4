/*
 * Holds an uploaded file's nullable id and download URL.
 */
package com.velrito.qchat.network.http.response

class UploadResult {
    var id: String? = null

    var downloadUrl: String? = null
}

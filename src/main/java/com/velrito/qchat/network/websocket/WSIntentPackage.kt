/*
 * Holds one intent code, which is -1 until set, and the raw JSON objects that WSIntentProcessor
 * decodes for that code.
 */
package com.velrito.qchat.network.websocket

import com.google.gson.JsonObject

class WSIntentPackage {
    var intent = -1
    var pkg: ArrayList<JsonObject> = arrayListOf()
}

/*
 * Gson model pairing a master id, stored as "_id", with slave ids.
 */
package com.velrito.qchat.account

import com.google.gson.annotations.SerializedName

class RelatedAccountModel {
    @SerializedName("_id")
    var master: String? = null
    var slaves: ArrayList<String>? = null
}

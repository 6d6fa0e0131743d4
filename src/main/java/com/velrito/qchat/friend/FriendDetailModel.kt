/*
 * Mutable counterpart of FriendDetail. toEntity carries primaryKey back, so a nonzero key updates
 * the stored row.
 */
package com.velrito.qchat.friend

class FriendDetailModel {

    /**
     * Marked transient, so Gson by default leaves it out of JSON.
     */
    @Transient
    var primaryKey: Long = 0L

    var id: String = ""       //key

    var sign: String = ""

    var note: String = ""

    var email: String = ""

    var address: String = ""

    constructor()

    constructor(phone: String) {
        this.id = phone
    }

    fun toEntity(): FriendDetail {
        return FriendDetail(primaryKey,id, sign,note,email,address)
    }



}

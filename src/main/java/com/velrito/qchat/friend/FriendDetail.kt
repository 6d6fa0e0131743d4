/*
 * ObjectBox entity holding a friend's sign, note, email and address. toModel copies every field
 * into a FriendDetailModel.
 */
package com.velrito.qchat.friend

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * The id is indexed but not unique, so several rows may share one id. A primaryKey of 0 gets a new
 * key on put.
 */
@Entity
data class FriendDetail(@Id var primaryKey: Long = 0L,
                        @Index var id: String,
                        var sign: String,
                        var note : String,
                        var email : String,
                        var address : String
) {

    fun toModel(): FriendDetailModel {
        val model = FriendDetailModel()
        model.primaryKey = primaryKey
        model.id = id
        model.sign = sign
        model.note = note
        model.email = email
        model.address = address
        return model
    }

}

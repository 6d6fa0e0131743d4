/*
 * ObjectBox entity for a friend, keyed by primaryKey and looked up by the id string. toModel
 * copies every field into a FriendModel.
 */
package com.velrito.qchat.friend

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index
import io.objectbox.annotation.Unique

/**
 * With a primaryKey of 0, ObjectBox assigns a new key on put. Because id is unique, a second row
 * with the same id is rejected.
 */
@Entity
data class Friend(@Id var primaryKey: Long = 0L,
                  @Index @Unique var id: String,
                  var name: String,
                  var remark: String,
                  var note: String?,
                  var avatar: String,
                  var type: Int,
                  var privacy: Int) {

    fun toModel(): FriendModel {
        val model = FriendModel()
        model.primaryKey = primaryKey
        model.id = id
        model.name = name
        model.remark = remark
        model.note = note
        model.avatar = avatar
        model.type = type
        model.privacy = privacy
        return model
    }

}

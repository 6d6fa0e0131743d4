/*
 * Maps a chat circle to a stored ObjectBox entity and converts it into a CircleModel through
 * toModel, which copies each field one for one.
 */
package com.velrito.qchat.circle

import com.velrito.qchat.database.convert.StringListConvert
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

@Entity
data class Circle(
    @Id var primaryKey: Long = 0L,
    @Index var id: String,
    var name: String,
    var creator: String,
    var avatar: String,
    @Convert(converter = StringListConvert::class, dbType = String::class) var members: ArrayList<String>,
    @Convert(converter = StringListConvert::class, dbType = String::class) var managers: ArrayList<String>,
    var createdTime: Long,
    var topMomentCount:Int,
    var allMomentCount:Int
){


    /**
     * Assigns the entity's members and managers lists straight to the model rather than building
     * new lists.
     */
    fun toModel():CircleModel {
        val model = CircleModel()
        model.primaryKey = primaryKey
        model.id  = id
        model.name  = name
        model.creator  = creator
        model.avatar  = avatar
        model.members  = members
        model.managers  = managers
        model.createdTime  = createdTime
        model.topMomentCount  = topMomentCount
        model.allMomentCount  = allMomentCount


        return model
    }
}

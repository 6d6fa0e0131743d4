/*
 * Stores one circle moment as an ObjectBox entity. Its four list fields are kept as single string
 * columns through the converters named on each, and toModel copies every stored field into a
 * CircleMomentModel.
 */
package com.velrito.qchat.circle

import com.velrito.qchat.database.convert.MomentCommentListConvert
import com.velrito.qchat.database.convert.StringListConvert
import com.velrito.qchat.database.convert.VIContentListConvert
import com.velrito.qchat.voiceimg.model.VIContentModel

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

import java.util.ArrayList

/**
 * A primaryKey of 0 marks a new object, and ObjectBox assigns an id on put; the indexed id string
 * is the moment's own identifier.
 */
@Entity
data class CircleMoment(
    @Id
    var primaryKey: Long = 0,
    @Index
    var id: String,
    var circleId: String,
    var sender: String,
    var createdTime: Long,
    var topTime: Long,
    var text: String,
    @Convert(converter = VIContentListConvert::class, dbType = String::class)
    var contents: ArrayList<VIContentModel>?,
    @Convert(converter = MomentCommentListConvert::class, dbType = String::class)
    var comments: ArrayList<MomentCommentModel>?,
    @Convert(converter = StringListConvert::class, dbType = String::class)
    var likes: ArrayList<String>,
    @Convert(converter = StringListConvert::class, dbType = String::class)
    var collects: ArrayList<String>,
) {
    /**
     * Sets all eleven fields one by one, so a field added to the entity must also be added here,
     * or the model keeps its default for it.
     */
    fun toModel(): CircleMomentModel {
        val circleMomentModel = CircleMomentModel()
        circleMomentModel.primaryKey = primaryKey
        circleMomentModel.id = id
        circleMomentModel.circleId = circleId
        circleMomentModel.sender = sender
        circleMomentModel.createdTime = createdTime
        circleMomentModel.topTime = topTime
        circleMomentModel.text = text
        // contents and comments may be null and are passed on as null, while likes and collects
        // are never null.
        circleMomentModel.contents = contents
        circleMomentModel.comments = comments
        circleMomentModel.likes = likes
        circleMomentModel.collects = collects
        return circleMomentModel
    }
}

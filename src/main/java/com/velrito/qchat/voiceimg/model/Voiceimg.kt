/*
 * ObjectBox entity for a Voiceimg, storing each of its three lists as one String column through
 * converter classes. toModel and VoiceimgModel.toEntity copy the same eight fields in opposite
 * directions and share the list references rather than copying them.
 */
package com.velrito.qchat.voiceimg.model

import com.velrito.qchat.database.convert.StringListConvert
import com.velrito.qchat.database.convert.VICommentListConvert
import com.velrito.qchat.database.convert.VIContentListConvert

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

import java.util.ArrayList

/**
 * A primaryKey of 0 makes ObjectBox treat the object as new and assign an id on put; the indexed
 * id String is separate from it.
 */
@Entity
data class Voiceimg(
        @Id var primaryKey: Long = 0,
        @Index var id: String,
        var sender: String,
        var text: String,
        @Convert(converter = VIContentListConvert::class, dbType = String::class) var contents: ArrayList<VIContentModel>?,
        @Convert(converter = VICommentListConvert::class, dbType = String::class) var comments: ArrayList<VICommentModel>?,
        @Convert(converter = StringListConvert::class, dbType = String::class) var likes: ArrayList<String>?,
        var createdTime: Long
) {

    fun toModel(): VoiceimgModel = VoiceimgModel().also {
        it.primaryKey = primaryKey
        it.id = id
        it.sender = sender
        it.text = text
        it.contents = contents
        it.comments = comments
        it.likes = likes
        it.createdTime = createdTime
    }
}
